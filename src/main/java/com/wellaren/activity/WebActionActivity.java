package com.wellaren.activity;

/** Shows the image, audio or video of its URL extra in a WebView, as WebBrowserActivity loads a page. */
public class WebActionActivity extends WebBrowserActivity {
}
