/*
 * A dialog that shows HTML help pages from the app assets, with Home and Back navigation and an
 * optional "show on start" toggle. Each page goes through setTextViewHTML, which loads the
 * language-specific asset if one exists, renders it with an asset image getter, and swaps each
 * link for a clickable span that opens the linked asset in the same view. lastUrl is the page
 * shown now, and addHistory pushes it onto history before a new page takes its place. With
 * correctBackHistoryOnLink, the history list is shared per home url through a static map, and
 * onStop pushes the current page so a later viewer given a null start url resumes it. The language
 * and the shared histories are static and are reset by clear.
 */
package fentenix.controls;

import android.graphics.drawable.Drawable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.LinkedList;

import fentenix.Global;
import fentenix.IO.AndroidFile;
import fentenix.IO.FileBrowser;
import fentenix.IO.Files;
import fentenix.IO.StorageInfo;
import fentenix.IO.Storages;
import fentenix.R;
import fentenix.locales.Language;
import fentenix.locales.Localization;

public class HelpViewer extends Dialog {
    /**
     * Called with the new state each time the start option is toggled.
     */
    public interface HelpEventListener{
        void onStartEnable(boolean checked);
    }

    private class ImageGetter implements Html.ImageGetter {
        @Override
        public Drawable getDrawable(String source) {
            int size = imgSize;
            Drawable d = null;
            InputStream stream = null;

            try {

                // Images are read from assets under help/images/. A name with "_<N>dp." sets the
                // size from the last underscore before it, so "arrow_32dp.png" is drawn at 32 dp
                // converted to pixels; other names use imgSize. If the asset can't be opened, null
                // is returned.
                stream = Global.context.getAssets().open("help/images/" + source);
                // The bounds are set below; a drawable without bounds would be drawn with zero
                // size.
                d = Drawable.createFromStream(stream, null);

                int pos = source.indexOf("dp.");
                if (pos > -1){
                    pos = source.lastIndexOf("_", pos);
                    if (pos > -1){
                        String sizeDp = source.substring(pos+1, source.indexOf("dp."));
                        size = Global.DensityToPixels(Integer.parseInt(sizeDp));
                        d.setBounds(0, 0, size, size);
                    }
                }

                d.setBounds(0, 0, size, size);

            } catch (IOException e) {
                e.printStackTrace();

            } finally {
                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException ignored) {
                    }
                }
            }
            return d;
        }
    }

    /**
     * Sentence
     */
    private ScrollView scroller;
    private View.OnClickListener onClick;
    private boolean checkedStart;
    /**
     * Url of the page shown now; addHistory pushes it before navigation replaces it.
     */
    private String lastUrl;
    private String home;
    /**
     * Back stack of earlier urls, where the last element is the most recent; it can be a list
     * shared through histories.
     */
    private LinkedList<String> history;
    private android.widget.ImageView checked;
    private TextView htmlContent;
    private int imgSize;
    private HelpEventListener event;
    /**
     * Shared by every viewer; loadHtmlFromAssets compares it with the default language to decide
     * whether to try a localized file.
     */
    private static Language language;
    /**
     * Back stacks keyed by home url, created on first use, so viewers with the same home continue
     * one history.
     */
    private static HashMap<String, LinkedList<String>> histories;
    /**
     * A negative id keeps the debug toolbar button apart from the layout ids in the click handler.
     */
    final int SETTINGS_MENU_ID = -1000;
    /**
     * Defaults: start option unchecked and hidden, and a private history.
     */
    public HelpViewer(String caption, String home, String startUrl) {
        this(caption, home, startUrl, false, true);
    }

    public HelpViewer(String caption, String home, String startUrl, boolean checkedStart, boolean hideStartOption) {
        this(caption, home, startUrl, checkedStart, hideStartOption, false);
    }

    public HelpViewer(String caption, String home, String startUrl, boolean checkedStart, boolean hideStartOption, boolean correctBackHistoryOnLink) {
        super(Global.context);

        // Must come first, because the frame, the caption and the help views exist only after it.
        setContentView(R.layout.help);
        setCaption(caption);
        this.home = home;
        this.checkedStart = checkedStart;
        this.imgSize = Global.DensityToPixels(45);
        htmlContent = findViewById(R.id.help_html);
        htmlContent.setMovementMethod(LinkMovementMethod.getInstance());

        checked = findViewById(R.id.help_enabled_onstart);
        TextView text = findViewById(R.id.help_enabled_onstart_text);
        scroller = findViewById(R.id.help_scroller);
        if (hideStartOption) {
            checked.setVisibility(View.GONE);
            text.setVisibility(View.GONE);
        } else {
            checked.setOnClickListener(getOnClickEvent());
            text.setOnClickListener(getOnClickEvent());
            setCheckedImage();
        }
        if (Global.isDebuggable)
            addToolButton(SETTINGS_MENU_ID, R.drawable.icon_settings_48, getOnClickEvent() );
        ( (ImageButton) findViewById(R.id.help_home)).setOnClickListener(getOnClickEvent());
        ((ImageButton) findViewById(R.id.help_back)).setOnClickListener(getOnClickEvent());
        // Without the flag each viewer keeps its own empty history; with it the list for this home
        // url is reused or created.
        if (!correctBackHistoryOnLink) {
            this.history = new LinkedList<String>();
        } else {
            if (HelpViewer.histories == null) {
                HelpViewer.histories = new HashMap<>();
            }
            LinkedList<String> list = histories.get(home);
            if (list == null) {
                list = new LinkedList<>();
                histories.put(home, list);
            }
            this.history = list;
        }
        // These assignments change only the parameter, and this.home keeps the value passed in, so
        // Home always goes back to it. With a null startUrl and history [a, b], b is shown and the
        // history becomes [a].
        if (startUrl == null) {
            if (this.history.size() > 0) {
                home = history.getLast();
                history.removeLast();
            }
        } else
            home = startUrl;
        setTextViewHTML(home);
        // lastUrl is set to the requested page whether or not it loaded.
        lastUrl = home;
    }

    @Override
    public void onSetLocalizedLayout() {
        localize(R.id.help_home, "common_home");
        localize(R.id.help_back, "common_back");
        localize(R.id.help_enabled_onstart_text, "help_show_on_start");
    }

    @Override
    protected void onStop() {
        // Pushes the current page so a shared history ends with the page being viewed, and a
        // viewer opened later with a null startUrl reopens it.
        addHistory();
        super.onStop();
    }

    private View.OnClickListener getOnClickEvent() {
        if (onClick == null)
            onClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Home loads the home page, then addHistory pushes the previous page, then
                    // home becomes current, the same order used for links.
                    if (view.getId() == R.id.help_home) {
                        try {
                            setTextViewHTML(home);
                            addHistory();
                            lastUrl = home;
                        } catch (Exception ignored) {
                        }
                    } else if (view.getId() == R.id.help_back) {
                        // Back shows the newest history entry and removes it from the stack
                        // without pushing the page being left. For example, with history [a, b]
                        // while showing c, b is shown and the history becomes [a].
                        try {
                            if (history.size() > 0) {
                                setTextViewHTML(history.getLast());
                                lastUrl = history.getLast();
                                history.removeLast();
                            }
                        } catch (Exception ignored) {
                        }
                    } else if (view.getId() == R.id.help_enabled_onstart || view.getId() == R.id.help_enabled_onstart_text) {
                        checkedStart = !checkedStart;
                        setCheckedImage();
                        if (event != null)
                            event.onStartEnable(checkedStart);
                    }else {
                        // Debug builds only: pick a drive, browse its .html files and render the
                        // chosen one directly, without the image getter or link handling.
                        if (view.getId() == SETTINGS_MENU_ID) {

                            Storages.onDrivePick(getContext(), new Storages.onDrivePickListener() {
                                @Override
                                public void onPick(StorageInfo storageInfo) {
                                    FileBrowser fb = new FileBrowser(getContext(), storageInfo.path, null, new String[]{".html", ".HTML"}, false);
                                    fb.setCaption("Html test");
                                    fb.setOnPickFileEvent(new FileBrowser.OnPickFileClickListener() {
                                        @Override
                                        public boolean onPick(String currentFile) {
                                            try {
                                                htmlContent.setText(Html.fromHtml(Files.readTextFile(new AndroidFile(currentFile)) ));
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                            return true;
                                        }
                                    });

                                    fb.show();


                                }
                            });
                        }
                    }
                }
            };
        return onClick;
    }

    public void hideNavigationPanel() {
        // Hides the Home and Back navigation panel.
        findViewById(R.id.help_navigation_panel).setVisibility(View.GONE);
    }


    /**
     * Drops every shared history and sets the language back to the default.
     */
    public static void clear() {
        HelpViewer.histories = null;
        language = Localization.defaultLocalization;
    }

    public static void setLocalization(Language language) {
        HelpViewer.language = language;
    }


    private void setCheckedImage() {
        checked.setImageResource(checkedStart? R.drawable.checkbox1_03_checked : R.drawable.checkbox1_03_unchecked);
    }

    /**
     * The clickable span replaces the URLSpan over the same range with the same flags, so a tap
     * loads the asset in this viewer instead of handing the url to another app.
     */
    private void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                // The order matters: the new page loads, addHistory pushes the previous lastUrl,
                // and only then is lastUrl updated. A page that doesn't load changes nothing.
                if (!setTextViewHTML(span.getURL()))
                    return;
                addHistory();
                HelpViewer.this.lastUrl = span.getURL();
            }
        };
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    /**
     * Skips the push when no page has been shown yet, or when the same url is already on top; for
     * example, history [a] with lastUrl a stays [a], so repeated Home clicks do not stack.
     */
    private void addHistory() {
        if (lastUrl == null)
            return;
        if (HelpViewer.this.history.size() > 0 && HelpViewer.this.history.getLast().equals(HelpViewer.this.lastUrl))
            return;
        HelpViewer.this.history.add(HelpViewer.this.lastUrl);
    }

    /**
     * Returns false, and leaves the shown page as it is, when the url names no asset.
     */
    private boolean setTextViewHTML(String url) {
        String html = loadHtmlFromAssets(url);
        if (html == null)
            return false;
        CharSequence fromhtml = Html.fromHtml(html, new ImageGetter(),null);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(fromhtml);
        // Spans are collected into an array first, so replacing them in the loop does not disturb
        // the iteration.
        URLSpan[] urls = strBuilder.getSpans(0, fromhtml.length(), URLSpan.class);
        for (URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        htmlContent.setText(strBuilder);
        // Posted so the scroll reset runs after the new text has been laid out.
        scroller.post(new Runnable() {
            public void run() {
                scroller.scrollTo(0,0);
            }
        });
        return true;
    }


    /**
     * When the language is not the default, it first tries "<url>.<language id>", then falls back
     * to the url itself, and returns null if neither asset opens. The buffer is sized by
     * available(), filled with one read and decoded with the platform default charset; other I/O
     * errors are rethrown unchecked.
     */
    private String loadHtmlFromAssets( String url) {
        try {
            InputStream inputStream = null;
            if (language != Localization.defaultLocalization) {
                try {
                    inputStream = Global.context.getAssets().open(url +"." + language.id);
                } catch (IOException e) {

                }
            }

            if (inputStream == null) {
                try {
                    inputStream = Global.context.getAssets().open(url);
                } catch (IOException e) {

                }
                if (inputStream == null)
                    return null;
            }

            int size = inputStream.available();
            byte[] buffer = new byte[size];
            inputStream.read(buffer);
            inputStream.close();
            return new String(buffer);
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * The listener is told of each toggle of the start option.
     */
    public void setOnHelpEventListener(HelpEventListener event) {
        this.event = event;

    }
}
