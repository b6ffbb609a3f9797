/*
 * Builds an in-app message dialog's content in one of two modes. With a non-empty list of pending
 * messages, it pages through them one at a time: HTML messages load in the first web view, others
 * appear in a scrolling text view, previous and next buttons appear when there are two or more,
 * and each shown message is passed to InappMessageService. Otherwise up to three HTML strings
 * (hello, update, end-of-life) fill three web views switched by radio tabs. onCreate copies the
 * arguments into fields that onCreateView reads, and the separate listener classes act on the
 * package-visible view fields directly.
 */
package com.obnomex.uilib;

import android.os.Build;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnomex.base.ClickBindingBase;
import com.obnomex.base.InappBrowserActivity;
import com.obnomex.p4p.inappmsg.InappMessage;
import com.obnomex.p4p.inappmsg.InappMessageService;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class InappMessageDialog extends ClickBindingBase {
    protected static final String LOG_TAG = InappMessageDialog.class.getSimpleName();

    /**
     * Read once per web view while the view is built, so changing it affects only views created
     * afterwards; true installs InappWebViewClient, false hands setup to
     * InappBrowserActivity.setupWebViewClient.
     */
    public static boolean useInternalWebClient = false;

    /**
     * In message mode only this first web view shows content; in legacy mode the three hold the
     * hello, update and end-of-life pages in that order.
     */
    protected WebView firstPageWebView;
    protected WebView secondPageWebView;
    protected WebView thirdPageWebView;
    protected View dismissButton;
    protected View emptyView;
    /**
     * The radio tabs are looked up and wired only in legacy mode and stay null in message mode.
     */
    protected RadioButton firstPageRadio;
    protected RadioButton secondPageRadio;
    protected RadioButton thirdPageRadio;
    protected View navigationBar;
    /**
     * pageIndicator, previousButton and nextButton are looked up only when there are two or more
     * messages, so they stay null otherwise and each use must be guarded by that count.
     */
    protected TextView pageIndicator;
    protected ImageButton previousButton;
    protected ImageButton nextButton;

    protected TextView textContent;
    /**
     * Position of currentMessage within messages; set to 0 when the view is built and moved only
     * by PageNavClickListener, which first checks the new value with isValidIndex.
     */
    protected int currentIndex;
    /**
     * HTML bodies for the legacy pages; a null string hides that page's radio tab and leaves its
     * web view empty.
     */
    protected String helloMessage;
    protected String updateMessage;
    protected String eolMessage;
    /**
     * Layout inflated in onCreateView; matching inapp_message_dialog_alternate selects the
     * alternate background colour and, in legacy mode, the alternate tab handling.
     */
    protected int layoutResId;
    /**
     * Pending messages from the arguments; null or empty selects the legacy layout.
     */
    protected ArrayList<InappMessage> messages = null;
    protected InappMessage currentMessage = null;
    /**
     * When true, onStart stretches the dialog window to the full screen.
     */
    protected boolean fullScreen=false;

    /**
     * The listeners are built with the instance and read this dialog's view fields only when they
     * fire, so those fields must be assigned before any of them can fire.
     */
    protected View.OnClickListener dismissListener = new DismissClickListener(this);
    protected CompoundButton.OnCheckedChangeListener firstRadioListener = new FirstRadioCheckedListener(this);
    protected CompoundButton.OnCheckedChangeListener secondRadioListener = new SecondRadioCheckedListener(this);
    protected CompoundButton.OnCheckedChangeListener thirdRadioListener = new ThirdRadioCheckedListener(this);

    protected final View.OnClickListener navListener = new PageNavClickListener(this);

    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // With attachToRoot false the inflated root is returned unattached, and container only
        // supplies layout parameters.
        final View view = inflater.inflate(layoutResId, container, false);
        // A one-element list still takes the paging path, just without the navigation bar.
        if (null == messages || messages.size() <= 0) {
            // no pending messages: show the hello/update/end-of-life pages
            return setupLegacyLayout(view);
        }
        else {
            // pending messages: page through them one by one
            this.emptyView = view.findViewById(com.obnomex.resource.id.empty_view);
            this.navigationBar = view.findViewById(com.obnomex.resource.id.navigation_bar);
            this.dismissButton = view.findViewById(com.obnomex.resource.id.dismiss_button);
            this.dismissButton.setOnClickListener(this.dismissListener);

            // The first web view starts INVISIBLE and is shown by showCurrentMessage only for HTML
            // messages; the second and third are set GONE in this mode and never shown.
            this.firstPageWebView = (WebView) view.findViewById(com.obnomex.resource.id.first_page_webview);
            this.firstPageWebView.setVisibility(View.INVISIBLE);
            this.firstPageWebView.setTag(this);
            if(InappMessageDialog.useInternalWebClient) {
                this.firstPageWebView.setWebViewClient(new InappWebViewClient(this));
            }
            else {
                InappBrowserActivity.setupWebViewClient(this.firstPageWebView, null, true);
            }

            this.secondPageWebView = (WebView) view.findViewById(com.obnomex.resource.id.second_page_webview);
            if(InappMessageDialog.useInternalWebClient) {
                this.secondPageWebView.setWebViewClient(new InappWebViewClient(this));
            }
            else {
                InappBrowserActivity.setupWebViewClient(this.secondPageWebView, null, true);
            }
            this.secondPageWebView.setVisibility(View.GONE);
            this.secondPageWebView.setTag(this);

            this.thirdPageWebView = (WebView) view.findViewById(com.obnomex.resource.id.third_page_webview);
            if(InappMessageDialog.useInternalWebClient) {
                this.thirdPageWebView.setWebViewClient(new InappWebViewClient(this));
            }
            else {
                InappBrowserActivity.setupWebViewClient(this.thirdPageWebView, null, true);
            }
            this.thirdPageWebView.setVisibility(View.GONE);
            this.thirdPageWebView.setTag(this);

            // Text view for non-HTML messages; ScrollingMovementMethod lets long text scroll
            // inside the view.
            this.textContent = (TextView) view.findViewById(com.obnomex.resource.id.text_content);
            this.textContent.setVisibility(View.INVISIBLE);
            this.textContent.setMovementMethod(new ScrollingMovementMethod());

            // setLayerType is available from API level 11, hence the version check; the web views
            // are then drawn in software layers.
            if(Build.VERSION.SDK_INT >= 11) {
                this.firstPageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                this.secondPageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                this.thirdPageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }

            // emptyView is hidden here, whereas the legacy path makes it visible.
            this.emptyView.setVisibility(View.GONE);
            // With one message no paging is needed; INVISIBLE keeps the bar's space in the layout,
            // and the buttons and indicator are never looked up.
            if (null == this.messages || this.messages.size() <= 1) {
                this.navigationBar.setVisibility(View.INVISIBLE);
            }
            else {
                this.navigationBar.setVisibility(View.VISIBLE);
                this.previousButton = (ImageButton)view.findViewById(com.obnomex.resource.id.previous_button);
                this.previousButton.setOnClickListener(this.navListener);
                this.nextButton = (ImageButton)view.findViewById(com.obnomex.resource.id.next_button);
                this.nextButton.setOnClickListener(this.navListener);
                this.pageIndicator = (TextView)view.findViewById(com.obnomex.resource.id.page_indicator);
            }

            // Start on the first message; with three messages showCurrentMessage then sets the
            // indicator to "1 / 3".
            this.currentIndex = 0;
            if (null != this.messages && this.messages.size() > 0) {
                this.currentMessage = this.messages.get(this.currentIndex);
                this.showCurrentMessage();
            }

            // The background colour depends only on which layout was inflated.
            if (InappMessageDialog.this.layoutResId == com.obnomex.resource.layout.inapp_message_dialog_alternate) {
                InappMessageDialog.this.firstPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                        .getColor(com.obnomex.resource.color.inapp_message_alternate_background));
                InappMessageDialog.this.secondPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                        .getColor(com.obnomex.resource.color.inapp_message_alternate_background));
                InappMessageDialog.this.thirdPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                        .getColor(com.obnomex.resource.color.inapp_message_alternate_background));
            }
            else {
                InappMessageDialog.this.firstPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                        .getColor(com.obnomex.resource.color.inapp_message_background));
                InappMessageDialog.this.secondPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                        .getColor(com.obnomex.resource.color.inapp_message_background));
                InappMessageDialog.this.thirdPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                        .getColor(com.obnomex.resource.color.inapp_message_background));
            }
        }

        return view;
    }

    /**
     * Builds legacy mode, where up to three HTML pages are switched by radio tabs, and returns the
     * same view it was given.
     */
    private View setupLegacyLayout(View view) {
        this.emptyView = view.findViewById(com.obnomex.resource.id.empty_view);
        this.navigationBar = view.findViewById(com.obnomex.resource.id.navigation_bar);
        // The empty view shows and the navigation bar is hidden; the text view is not used in this
        // mode.
        this.emptyView.setVisibility(View.VISIBLE);
        this.navigationBar.setVisibility(View.INVISIBLE);

        this.textContent = (TextView) view.findViewById(com.obnomex.resource.id.text_content);
        this.textContent.setVisibility(View.GONE);

        this.dismissButton = view.findViewById(com.obnomex.resource.id.dismiss_button);
        this.dismissButton.setOnClickListener(this.dismissListener);

        // Listeners are attached before the setChecked calls further down, so checking the initial
        // radio fires its listener, which sets all three web view visibilities.
        this.firstPageRadio = (RadioButton) view.findViewById(com.obnomex.resource.id.first_page_radio);
        this.firstPageRadio.setOnCheckedChangeListener(this.firstRadioListener);
        this.secondPageRadio = (RadioButton) view.findViewById(com.obnomex.resource.id.second_page_radio);
        this.secondPageRadio.setOnCheckedChangeListener(this.secondRadioListener);
        this.thirdPageRadio = (RadioButton) view.findViewById(com.obnomex.resource.id.third_page_radio);
        this.thirdPageRadio.setOnCheckedChangeListener(this.thirdRadioListener);

        // All three web views must be assigned before those setChecked calls, because each radio
        // listener touches every one of them.
        this.firstPageWebView = (WebView) view.findViewById(com.obnomex.resource.id.first_page_webview);
        this.firstPageWebView.setVisibility(View.INVISIBLE);
        this.firstPageWebView.setTag(this);
        if(InappMessageDialog.useInternalWebClient) {
            this.firstPageWebView.setWebViewClient(new InappWebViewClient(this));
        }
        else {
            InappBrowserActivity.setupWebViewClient(this.firstPageWebView, null, true);
        }

        this.secondPageWebView = (WebView) view.findViewById(com.obnomex.resource.id.second_page_webview);
        this.secondPageWebView.setVisibility(View.INVISIBLE);
        this.secondPageWebView.setTag(this);
        if(InappMessageDialog.useInternalWebClient) {
            this.secondPageWebView.setWebViewClient(new InappWebViewClient(this));
        }
        else {
            InappBrowserActivity.setupWebViewClient(this.secondPageWebView, null, true);
        }

        this.thirdPageWebView = (WebView) view.findViewById(com.obnomex.resource.id.third_page_webview);
        if(InappMessageDialog.useInternalWebClient) {
            this.thirdPageWebView.setWebViewClient(new InappWebViewClient(this));
        }
        else {
            InappBrowserActivity.setupWebViewClient(this.thirdPageWebView, null, true);
        }
        this.thirdPageWebView.setVisibility(View.INVISIBLE);
        this.thirdPageWebView.setTag(this);

        if(Build.VERSION.SDK_INT >= 11) {
            this.firstPageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            this.secondPageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            this.thirdPageWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        // Exactly one page starts selected when any content exists: the first non-null of hello,
        // update and end-of-life. Example: hello null, update and eol set gives first radio
        // disabled, second checked with its web view shown, third enabled but unchecked.
        if (null == this.helloMessage) {
            this.firstPageRadio.setEnabled(false);
        }
        else {
            this.firstPageRadio.setChecked(true);
            this.firstPageWebView.setVisibility(View.VISIBLE);
        }
        if (null == this.updateMessage) {
            this.secondPageRadio.setEnabled(false);
        }
        else {
            if (null == this.helloMessage) {
                this.secondPageRadio.setChecked(true);
                this.secondPageWebView.setVisibility(View.VISIBLE);
            }
        }
        if (null == this.eolMessage) {
            this.thirdPageRadio.setEnabled(false);
        }
        else {
            if (null == this.helloMessage && null == this.updateMessage) {
                this.thirdPageRadio.setChecked(true);
                this.thirdPageWebView.setVisibility(View.VISIBLE);
            }
        }

        // Collects, in page order, the radios of pages that have content so the tab styling below
        // can depend on their count; 5 is only the initial capacity.
        ArrayList<RadioButton> radios = new ArrayList<RadioButton>(5);

        // A page without content has its radio removed from the layout with GONE; a page with
        // content has its HTML loaded and its radio collected.
        if (null == this.helloMessage) {
            this.firstPageRadio.setVisibility(View.GONE);
        }
        else {
            try {
                // The HTML is turned into UTF-8 bytes and then Base64, and loadData is told the
                // data is base64, so characters such as '#' or '%' in the markup need no
                // percent-escaping.
                String htmlContent = Base64.encodeToString(this.helloMessage.getBytes("UTF-8"), Base64.DEFAULT);
                this.firstPageWebView.loadData(htmlContent, "text/html; charset=utf-8", "base64");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            radios.add(this.firstPageRadio);
        }

        if (null == this.updateMessage) {
            this.secondPageRadio.setVisibility(View.GONE);
        }
        else {
            try {
                String htmlContent = Base64.encodeToString(this.updateMessage.getBytes("UTF-8"), Base64.DEFAULT);
                this.secondPageWebView.loadData(htmlContent, "text/html; charset=utf-8", "base64");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            radios.add(this.secondPageRadio);
        }

        if (null == this.eolMessage) {
            this.thirdPageRadio.setVisibility(View.GONE);
        }
        else {
            try {
                String htmlContent = Base64.encodeToString(this.eolMessage.getBytes("UTF-8"), Base64.DEFAULT);
                this.thirdPageWebView.loadData(htmlContent, "text/html; charset=utf-8", "base64");
            }
            catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            radios.add(this.thirdPageRadio);
        }

        // Alternate layout: the navigation bar is removed, and a lone tab is hidden since there is
        // nothing to switch to.
        if (InappMessageDialog.this.layoutResId == com.obnomex.resource.layout.inapp_message_dialog_alternate) {
            this.navigationBar.setVisibility(View.GONE);
            
            if (radios.size() == 1) {
                // INVISIBLE rather than GONE keeps the tab's space in the layout.
                radios.get(0).setVisibility(View.INVISIBLE);
            }

            InappMessageDialog.this.firstPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                    .getColor(com.obnomex.resource.color.inapp_message_alternate_background));
            InappMessageDialog.this.secondPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                    .getColor(com.obnomex.resource.color.inapp_message_alternate_background));
            InappMessageDialog.this.thirdPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                    .getColor(com.obnomex.resource.color.inapp_message_alternate_background));
        }
        else {
            InappMessageDialog.this.firstPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                    .getColor(com.obnomex.resource.color.inapp_message_background));
            InappMessageDialog.this.secondPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                    .getColor(com.obnomex.resource.color.inapp_message_background));
            InappMessageDialog.this.thirdPageWebView.setBackgroundColor(InappMessageDialog.this.getActivity().getResources()
                    .getColor(com.obnomex.resource.color.inapp_message_background));

            // Tab shapes follow the number of pages with content: one tab is hidden, two get first
            // and last, three get first, middle and last; with zero no case matches and the radios
            // keep their layout backgrounds.
            switch (radios.size()) {
                case 1:

                    radios.get(0).setVisibility(View.INVISIBLE);
                    break;

                case 2:

                    radios.get(0).setBackgroundResource(com.obnomex.resource.drawable.page_tab_first);
                    radios.get(1).setBackgroundResource(com.obnomex.resource.drawable.page_tab_last);
                    break;

                case 3:

                    radios.get(0).setBackgroundResource(com.obnomex.resource.drawable.page_tab_first);
                    radios.get(1).setBackgroundResource(com.obnomex.resource.drawable.page_tab_middle);
                    radios.get(2).setBackgroundResource(com.obnomex.resource.drawable.page_tab_last);
                    break;
            }

        }

        return view;
    }

    /**
     * Copies the arguments bundle into fields before the view is built; the bundle must be set,
     * and absent keys yield 0 for the layout id, null for the list and strings, and false for
     * fullScreen.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.layoutResId = getArguments().getInt("dialogLayoutResId");
        this.messages = getArguments().getParcelableArrayList("pendingMessages");
        this.updateMessage = getArguments().getString("updateMessageString");
        this.helloMessage = getArguments().getString("helloMessageString");
        this.eolMessage = getArguments().getString("eolMessageString");
        this.fullScreen=getArguments().getBoolean("shouldDialogBeFullScreen");
    }

    /**
     * Passes the current message to the shared InappMessageService with a null first argument,
     * once it has been loaded or put into the text view.
     */
    private void markCurrentMessageShown(){
        InappMessageService.getInstance().sendMessage(null,this.currentMessage);
    }

    /**
     * Returns at once when currentMessage is null. An HTML message loads getHtmlUrl, or the
     * message text used as a URL when that is null, into the first web view; any other type goes
     * to the text view. Exceptions are caught and ignored, so if loading or setting the text
     * throws, markCurrentMessageShown is skipped.
     */
    protected final void showCurrentMessage() {
        if (null == this.currentMessage) {
            return;
        }

        // pageIndicator exists only with two or more messages; example: currentIndex 1 of 3 shows
        // "2 / 3".
        if (this.messages.size() > 1) {
            this.pageIndicator.setText((this.currentIndex + 1) + " / " + this.messages.size());
        }
        if (this.currentMessage.getType().equals("HTML")) {
            this.textContent.setVisibility(View.INVISIBLE);
            this.firstPageWebView.setVisibility(View.VISIBLE);
            try {
                String url = this.currentMessage.getHtmlUrl();
                if (null == url) {
                    url = this.currentMessage.getMessageText();
                }
                this.firstPageWebView.loadUrl(url);
                markCurrentMessageShown();
            }
            catch (final Exception exc) { }
        }
        else {
            try {
                this.textContent.setVisibility(View.VISIBLE);
                this.firstPageWebView.setVisibility(View.INVISIBLE);
                this.textContent.setText(this.currentMessage.getMessageText());
                markCurrentMessageShown();
            }
            catch (final Exception exc) {  }
        }
    }

    /**
     * True when index lies inside messages: with three messages, 0 to 2 pass and -1 or 3 fail; a
     * null list fails every index.
     */
    protected final boolean isValidIndex(int index) {
        if (null == this.messages) {
            return false;
        }

        return index >= 0 && index < this.messages.size();
    }

    @Override
    public final void onStart() {
        super.onStart();

        if (null == getDialog()) {
            return;
        }

        // -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so the window fills the screen in both
        // width and height.
        if(this.fullScreen)
            getDialog().getWindow().setLayout(-1, -1);
    }

}
