/*
 * Finds board pictures by scraping a photo search page in a hidden WebView, then downloads them
 * with ImageDownloadTask. load stores the request and checks the network, then either downloads
 * preset images directly or loads the search page; once it finishes, injected JavaScript passes
 * the HTML to JsBridge, whose HtmlParser thread extracts .jpg URLs and hands a shuffled,
 * board-sized list to ResultDispatcher. Its Handler starts the download on the main thread and
 * stops CrawlTimer. After about 5 s, CrawlTimer sets the cancel flags along that chain and, if no
 * download began, delivers a null result through SearchTask.
 */
package com.evsanix.android.memory.meister.images.web;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evsanix.android.memory.meister.ConfigException;
import com.evsanix.android.memory.meister.decoding.NetworkUtil;
import com.evsanix.android.memory.meister.images.ImageLoader;
import com.evsanix.android.memory.meister.images.ImageRequest;
import com.evsanix.android.memory.meister.images.LoadedImage;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebImageSearch implements ImageLoader {

    static final String TAG = "WebSearch";

    /**
     * Index 0 acts as a marker: load turns it into an empty query term.
     */
    public static String[] categories = new String[]{"*surprise me*", "nature", "space", "animal", "summer", "winter", "spring", "autum", "landscape", "ocean", "urban", "city", "technology"};

    ImageRequest request;

    CrawlTimer crawlTimer;

    JsBridge jsBridge;

    @Override
    public void load(ImageRequest request, String searchTerm) {
        new ImageDownloadTask(request).execute(searchTerm);
    }

    @Override
    public void load(ImageRequest request, String searchTerm, LoadedImage... presetImages) throws ConfigException {
        // Set first because the inner classes read request.
        this.request = request;

        if (!NetworkUtil.isNetworkAvailable(request.context)) {
            throw new ConfigException("No Internet connection!");
        }


        if (presetImages != null && presetImages.length > 0) {
            // The "" argument is never read, since ImageDownloadTask takes its preset branch
            // first.
            new ImageDownloadTask(request, presetImages).execute("");
        } else {
                searchTerm = categories[0].equals(searchTerm) ? "" : searchTerm;
                String url = "https://pixabay.com/photos/search/?order=ec&q=" + searchTerm;

                Log.i(TAG, "loadImagesInBackground() from url=" + url + "...");
                WebView webView = new WebView(request.context);
                // Only the page's HTML is needed, so image loading, caching, DOM storage,
                // geolocation and zoom are turned off; JavaScript stays on because onPageFinished
                // runs a script.
                webView.setVisibility(View.INVISIBLE);
                webView.setLayerType(View.LAYER_TYPE_NONE, null);
                webView.getSettings().setJavaScriptEnabled(true);
                webView.getSettings().setBlockNetworkImage(true);
                webView.getSettings().setDomStorageEnabled(false);
                webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                webView.getSettings().setLoadsImagesAutomatically(false);
                webView.getSettings().setGeolocationEnabled(false);
                webView.getSettings().setSupportZoom(false);
                this.jsBridge = new JsBridge();
                // The name HTMLOUT must match window.HTMLOUT in the script that onPageFinished
                // injects.
                webView.addJavascriptInterface(this.jsBridge, "HTMLOUT");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        Log.i(TAG, "loadImagesInBackground finished loading!");
                        // Sends the html element's inner markup, wrapped in head tags, to
                        // JsBridge.processHTML.
                        view.loadUrl("javascript:window.HTMLOUT.processHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
                    }
                });
                webView.loadUrl(url);
                // Timing starts after loadUrl, so page loading and parsing must both finish inside
                // CrawlTimer's limit.
                this.crawlTimer = new CrawlTimer();
                this.crawlTimer.start();
        }
    }

    /**
     * Receives the page HTML from JavaScript; CrawlTimer sets stopped on timeout so later calls
     * are ignored, and reads parser to cancel a parse in progress.
     */
    class JsBridge {

        boolean stopped = false;

        HtmlParser parser = null;

        @JavascriptInterface
        public void processHTML(String html) {
            if (this.stopped) {
                return;
            }
            Log.i(TAG, "processHTML " + html.substring(0, Math.min(html.length(), 1000)) + "...");
            parser = new HtmlParser(html, new ResultDispatcher(WebImageSearch.this.request));
            parser.start();
        }
    }

    class HtmlParser extends Thread {

        String html;

        ResultDispatcher listener;

        boolean cancelled = false;

        HtmlParser(String html, ResultDispatcher listener) {
            this.html = html;
            this.listener = listener;
        }

        /**
         * Reduces a URL to letters only, from the last separator on, minus "jpg" and every x:
         * ".../green-forest-123_340x.jpg" becomes "greenforestxjpg", then "greenforest".
         */
        private String extractFileName(String pathUrl) {
            return pathUrl.substring(pathUrl.lastIndexOf(File.separator), pathUrl.length()).replaceAll("[^A-Za-z]+", "").replace("jpg", "").replaceAll("x", "");
        }

        List<String> parseImageUrls(String html) {
            List<String> found = new ArrayList<>();
            // Matches http, https, ftp or file URLs that end in .jpg.
            String pattern = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]\\.jpg";
            Pattern p = Pattern.compile(pattern);
            Matcher m = p.matcher(html);
            while (m.find()) {
                String path = m.group();
                String name = extractFileName(path);
                // Names of one letter or none, and exact repeats of a URL, are skipped.
                if (name.length() <= 1 || found.contains(path)) {
                    Log.d(TAG, "Already listed completely: \"" + path + "\"");
                    continue;
                }
                // search for partialy complete listed files
                boolean partial = false;
                // A URL is also skipped when an earlier kept name contains its name: with
                // "greenforest" kept, a later "forest" is dropped, but the reverse order keeps
                // both.
                for (String existingPath : found) {
                    if (extractFileName(existingPath).contains(name)) {
                        partial = true;
                        break;
                    }
                }
                if (!partial) {
                    found.add(path);
                    Log.i(TAG, "New image found: \"" + name + "\" --> \"" + path + "\"");
                } else {
                    Log.d(TAG, "Already listed partialy: \"" + name + "\" --> \"" + path + "\"");
                }
            }
            Log.i(TAG, "Found finally " + found.size() + " candidates!");
            return found;
        }

        @Override
        public void run() {
            // cancelled is checked only once, before parsing starts.
            if (this.cancelled) {
                return;
            }
            Log.i(TAG, "parsing " + this.html.substring(0, Math.min(this.html.length(), 1000)) + "...");
            List<String> paths = parseImageUrls(this.html);
            Collections.shuffle(paths);

            // Keeps at most one URL per cell, e.g. 16 for a 4 x 4 board; ImageDownloadTask then
            // uses half of them as unique pictures.
            paths = paths.subList(0, Math.min(WebImageSearch.this.request.boardColumns * WebImageSearch.this.request.boardRows, paths.size()));

            listener.dispatchResults(paths);
        }
    }

    /**
     * Carries results from the parser thread to the main thread; CrawlTimer sets cancelled on
     * timeout and treats a non-null task as a sign that a download has begun.
     */
    class ResultDispatcher {
        ImageRequest request;

        boolean cancelled = false;

        ImageDownloadTask task;

        /**
         * Bound to the main looper, so handleMessage and the AsyncTask execute inside it run on
         * the main thread.
         */
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            @SuppressWarnings("unchecked")
            public void handleMessage(Message msg) {
                if (cancelled) {
                    return;
                } else {
                    // process incoming messages here
                    List urls = (List) msg.obj;
                    switch (msg.what) {
                        // 123 is the code that dispatchResults uses for a URL list.
                        case 123:
                            // Stopping the timer before the download starts keeps it from aborting
                            // a search that already has results.
                            WebImageSearch.this.crawlTimer.stopped = true;
                            task = new ImageDownloadTask(request);
                            task.execute((String[]) urls.toArray(new String[]{}));
                            break;
                        default:
                            super.handleMessage(msg);
                    }
                }

                // Reached for every message that arrives before cancellation.
                WebImageSearch.this.crawlTimer.stopped = true;
            }
        };

        ResultDispatcher(ImageRequest request) {
            this.request = request;
        }

        public void dispatchResults(List paths) {
            // obtainMessage attaches paths as obj and targets this handler.
            Message msg = handler.obtainMessage(123, paths);
            msg.sendToTarget();
        }
    }

    /**
     * Watchdog thread that checks elapsed time before each 500 ms sleep.
     */
    class CrawlTimer extends Thread {

        int interval = 500;
        int elapsed;

        boolean stopped = false;

        @Override
        public void run() {
            while (!stopped) {
                // elapsed first exceeds 5000 at 5500, after eleven sleeps. If a download task
                // already exists, only the flags are set; otherwise the search is aborted.
                if (elapsed > 5 * 1000) {
                    if (jsBridge != null) {
                            jsBridge.stopped = true;
                            if (jsBridge.parser != null) {
                                jsBridge.parser.cancelled = true;
                                if (jsBridge.parser.listener != null) {
                                    jsBridge.parser.listener.cancelled = true;
                                    if(jsBridge.parser.listener.task == null) {
                                        abortSearch();
                                    }
                                } else {
                                    abortSearch();
                                }
                            } else {
                                abortSearch();
                            }
                    } else {
                        abortSearch();
                    }
                }
                try {
                    Thread.sleep(interval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                elapsed += interval;
                Log.i(TAG, elapsed + "ms waiting for results...");
            }
        }

        private void abortSearch() {
            // Ends the loop after the current sleep, so the abort happens once.
            stopped = true;
            // SearchTask loads nothing, so the listener receives onImagesLoaded with null.
            new SearchTask().execute();
            Log.i(TAG, "stopped web crawling since it took too long");
        }
    }

    class SearchTask extends AsyncTask<String, Void, LoadedImage[]> {
        /**
         * Same dispatch as ImageDownloadTask.deliverResults, using the outer class's request.
         */
        protected void deliverResults(LoadedImage[] results) {
            if (results != null && results.length == 1) {
                WebImageSearch.this.request.listener.onImageLoaded(WebImageSearch.this.request, results[0]);
            } else {
                WebImageSearch.this.request.listener.onImagesLoaded(WebImageSearch.this.request, results);
            }
        }

        protected LoadedImage[] loadImages(String... pathsArray) {
            // Always null, which makes this task report an empty load.
            return null;
        }

        @Override
        protected LoadedImage[] doInBackground(String... urls) {
            return loadImages(urls);
        }

        @Override
        protected void onPostExecute(LoadedImage[] imagesArray) {
            deliverResults(imagesArray);
        }
    }

}
