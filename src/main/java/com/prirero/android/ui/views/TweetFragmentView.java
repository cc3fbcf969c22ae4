/*
 * Builds a tweet composer with two states. Before authorization it shows an authorize button, help
 * text and a web view for the authorization page. After authorization it shows an edit box, a
 * remaining-character counter and a send button. setupViews fills the translated labels, pre-fills
 * the edit box from the nav document's text and links, and keeps the counter in step through a
 * TextWatcher. showTweetInterface switches between the two containers. getStatusText returns the
 * typed text without line breaks.
 */
package com.prirero.android.ui.views;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.couchbase.lite.util.Log;
import com.google.common.base.Strings;
import com.prirero.android.R;
import com.prirero.android.fragments.TweetNavFragment;
import com.prirero.android.models.NavDocument;

import java.util.List;

public class TweetFragmentView extends NavFragmentView<TweetNavFragment> {
    /**
     * The counter shows this limit minus the current length of the edit box text.
     */
    public static final int TWITTER_CHARACTER_LIMIT = 140;
    protected TweetViewHolder mHolder;
    protected String mTweetInitialText;

    public TweetFragmentView(TweetNavFragment frg, NavDocument navDoc, View view) {
        super(frg, navDoc, view);

        mHolder = new TweetViewHolder(view);
        themeViews();
    }

    @Override
    public TweetViewHolder getViewHolder() {
        return mHolder;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public void setupViews() {
        mHolder.authorizeButton.setText(getTrHelper().find("twitter.authorize"));
        mHolder.sendTweetButton.setText(mTrHelper.find("twitter.send_tweet"));
        mHolder.tweetHeader.setText(getTrHelper().find("twitter.compose_new_tweet"));
        mHolder.tweetEditText.setHint(getTrHelper().find("twitter.tweet_hint"));
        mHolder.tweetTextHelp.setText(getTrHelper().find("twitter.authorize_text"));
        mHolder.twitterLogout.setText(getTrHelper().find("general.logout"));

        // The watcher is attached before the pre-fill below, so the programmatic setText also
        // updates the counter.
        mHolder.tweetEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateRemainingCharacters();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        try {
            NavDocument doc = getNavDoc();
            // Pre-fill order: the text plus a space, then each link plus a space. Example: text
            // "Hi" with links ["a","b"] gives "Hi a b " (7 characters), so the counter reads 133.
            StringBuilder finalString = new StringBuilder();
            List<String> linkList = doc.getLinks();
            String link = doc.getLink();
            if (!Strings.isNullOrEmpty(doc.getText())) {
                finalString.append(doc.getText() + " ");
            }
            // The single link is used only when the links list is null. An empty, non-null list
            // adds no link at all.
            if (linkList != null)
                for (String eachLink : linkList) {
                    finalString.append(eachLink + " ");
                }
            else if (link != null) {
                finalString.append(link + " ");
            }
            String prependText = finalString.toString();
            mHolder.tweetEditText.setText(prependText);
            // This count is overwritten by updateRemainingCharacters in the finally block, which
            // measures the edit box directly.
            int textLength = TWITTER_CHARACTER_LIMIT - prependText.length();
            mHolder.twitterCharLimit.setText(String.valueOf(textLength));
        } catch (Exception e) {
            // If reading the nav document throws, the counter is reset to the full limit. finally
            // still recomputes it from whatever text the edit box holds.
            mHolder.twitterCharLimit.setText(String.valueOf(TWITTER_CHARACTER_LIMIT));
        } finally {
            updateRemainingCharacters();
        }

        // give the web view focus when it is touched
        mHolder.twitterWebView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Focus is requested only on down or up while the view is unfocused. Returning
                // false leaves the touch to the WebView's own handling.
                if (!v.hasFocus()) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN
                            || event.getAction() == MotionEvent.ACTION_UP) {
                        v.requestFocus();
                    }
                }
                return false;
            }
        });

        // The authorization page loads without the cache, with JavaScript enabled and a default
        // WebChromeClient.
        mHolder.twitterWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mHolder.twitterWebView.getSettings().setJavaScriptEnabled(true);
        mHolder.twitterWebView.setWebChromeClient(new WebChromeClient());
    }

    @Override
    protected void themeViews() {
        super.themeViews();

        getThemeHelper();
    }

    @Override
    public void showProgressBar() {
        Log.e(TAG, "loading wheal is not implemented for Tweeter screen");
    }

    @Override
    public void hideProgressBar() {
        Log.e(TAG, "loading wheal is not implemented for Tweeter screen");
    }

    @Override
    public void reThemeViews() {
        super.reThemeViews();
        themeViews();
    }

    public void enableTweetButton(boolean enabled) {
        mHolder.sendTweetButton.setEnabled(enabled);
    }

    /**
     * Strips every "\n" and "\r", so "a\r\nb" becomes "ab" and the remaining text is joined
     * without separators.
     */
    public String getStatusText() {
        // remove new lines
        return mHolder.tweetEditText.getText().toString().replaceAll("\n", "")
                .replaceAll("\r", "");
    }

    public void loadUrl(String url) {
        mHolder.twitterWebView.loadUrl(url);
    }

    public void setTweetText(String text) {
        mTweetInitialText = text;
    }

    /**
     * Show either the authorized content either the default content
     *
     * @param display Display authorized content if true
     */
    public void showTweetInterface(boolean display) {
        // The send button is enabled only in the authorized state. The two containers are always
        // toggled opposite to each other.
        mHolder.sendTweetButton.setEnabled(display);
        mHolder.defaultContainer.setVisibility(display ? View.GONE : View.VISIBLE);
        mHolder.authorizedContainer.setVisibility(display ? View.VISIBLE : View.GONE);
    }

    public void showWebView() {
        mHolder.twitterWebView.setVisibility(View.VISIBLE);
    }

    public void updateRemainingCharacters() {
        // The count can go negative. 141 characters gives -1.
        int remainingCharacters = TWITTER_CHARACTER_LIMIT - mHolder.tweetEditText.getText().length();

        // The second colour is used at zero or below. Text of exactly 140 characters, which is
        // still at the limit, already turns the counter that colour.
        final String color = remainingCharacters > 0 ? "#000000" : "#A52A2A";
        mHolder.twitterCharLimit.setTextColor(Color.parseColor(color));
        mHolder.twitterCharLimit.setText(String.valueOf(remainingCharacters));
    }

    public class TweetViewHolder extends NavFragmentViewHolder {
        public final View authorizedContainer;
        public final Button authorizeButton;
        public final View backgroundCapture;
        public final LinearLayout defaultContainer;
        public final Button sendTweetButton;
        public final EditText tweetEditText;
        public final TextView tweetHeader;
        public final TextView tweetTextHelp;
        public final TextView twitterCharLimit;
        public final WebView twitterWebView;
        public final TextView twitterLogout;

        /**
         * Every widget is looked up once by id under the given root. authorizedContainer and
         * backgroundCapture are kept as plain View.
         */
        public TweetViewHolder(View view) {
            super(view);
            authorizedContainer = view.findViewById(R.id.twitter_authorized_container);
            authorizeButton = (Button) view.findViewById(R.id.twitter_authorize_button);
            backgroundCapture = view.findViewById(R.id.twitter_background_capture);
            defaultContainer = (LinearLayout) view.findViewById(R.id.twitter_default_container);
            sendTweetButton = (Button) view.findViewById(R.id.twitter_send_button);
            tweetEditText = (EditText) view.findViewById(R.id.twitter_edit_text);
            tweetHeader = (TextView) view.findViewById(R.id.tweet_header);
            tweetTextHelp = (TextView) view.findViewById(R.id.twitter_text_help);
            twitterCharLimit = (TextView) view.findViewById(R.id.twitter_char_limit);
            twitterWebView = (WebView) view.findViewById(R.id.twitter_auth_webview);
            twitterLogout = (TextView) view.findViewById(R.id.twitter_logout);
        }

    }


}
