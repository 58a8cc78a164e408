/*
 * Exercises the three static document openers on Logic under Robolectric. Each test builds a Logic
 * activity, calls one opener, then reads back the intent that the shadow recorded as the next
 * started activity. Remote URLs go out as a VIEW intent, and the Google Docs path is followed one
 * step further by building WebviewActivity from that same intent. Local files must reach a PDF
 * viewer through a content URI. A missing file or a missing viewer starts nothing and leaves only
 * a log line under the "PDFReader" tag, which logged() searches for.
 */
package com.ValviVia.pdfreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.StrictMode;
import android.provider.OpenableColumns;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogicTest {
    /**
     * Each test gets a fresh directory that is deleted afterwards, so names made with newFile
     * never clash between tests.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();

    private Logic logic;

    @Before
    public void startLogic() {
        // setup() drives the activity through create, start and resume, so it is resumed before an
        // opener starts another activity from it.
        logic = Robolectric.buildActivity(Logic.class).setup().get();
    }

    private Intent started() {
        // Taking the next started intent removes it from the shadow's queue, so the result is null
        // when the call under test started nothing.
        return shadowOf(logic).getNextStartedActivity();
    }

    private boolean logged(String message) {
        // Only the start of the message is compared, so extra text after the expected words does
        // not matter.
        return ShadowLog.getLogsForTag("PDFReader").stream().anyMatch(l -> l.msg.startsWith(message));
    }

    @Test
    public void openDocRemoteOpensTheUrlInTheBrowserWithHttpAdded() {
        Logic.OpenDocRemote(logic, "example.org/a.pdf");
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("http://example.org/a.pdf"), intent.getData());
    }

    @Test
    public void openDocRemoteKeepsAnHttpsUrl() {
        Logic.OpenDocRemote(logic, "https://example.org/a.pdf");
        assertEquals(Uri.parse("https://example.org/a.pdf"), started().getData());
    }

    @Test
    public void openInGoogleDocsLoadsTheViewerInWebviewActivity() {
        Logic.OpenInGoogleDocs(logic, "example.org/a.pdf");
        Intent intent = started();
        assertEquals(WebviewActivity.class.getName(), intent.getComponent().getClassName());

        // Building the viewer from the recorded intent carries its "url" extra into
        // WebviewActivity, whose WebView is the single child of the content frame.
        WebviewActivity viewer = Robolectric.buildActivity(WebviewActivity.class, intent).setup().get();
        ViewGroup content = viewer.findViewById(android.R.id.content);
        WebView webView = (WebView) content.getChildAt(0);
        // The document address is appended after "url=" as given, without encoding.
        assertEquals("https://docs.google.com/gview?embedded=true&url=example.org/a.pdf",
                shadowOf(webView).getLastLoadedUrl());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void openInGoogleDocsHandsOnAUrlWithItsOwnQueryAndFragment() {
        String doc = "https://example.org/get?id=7&type=pdf#page=2";
        Logic.OpenInGoogleDocs(logic, doc);
        // Reading the "url" parameter back out of the viewer address checks that the document's
        // own "?", "&" and "#" survive the round trip exactly.
        assertEquals(doc, Uri.parse(started().getStringExtra("url")).getQueryParameter("url"));
    }

    @Test
    public void openDocLocalOpensAnExistingFileInAPdfViewer() throws Exception {
        File pdf = folder.newFile("a.pdf");
        Files.writeString(pdf.toPath(), "%PDF-1.4");
        // Android turns this on for every app that targets Android 7 or later.
        ReflectionHelpers.callStaticMethod(StrictMode.class, "enableDeathOnFileUriExposure");
        try {
            Logic.OpenDocLocal(logic, pdf.getPath());
        } finally {
            ReflectionHelpers.callStaticMethod(StrictMode.class, "disableDeathOnFileUriExposure");
        }
        Intent intent = started();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("application/pdf", intent.getType());
        // The flags must be exactly these two, and the read grant is what lets the viewer open the
        // content URI.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.getFlags());
        // Querying the URI through the app's own resolver must give the display name and a size of
        // 8, the byte length of "%PDF-1.4".
        try (Cursor file = logic.getContentResolver().query(intent.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals("a.pdf", file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(8, file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    @Test
    public void openDocLocalOnlyLogsAMissingFileOrAMissingViewer() throws Exception {
        // The path points at a file that was never created, so nothing is started.
        Logic.OpenDocLocal(logic, new File(folder.getRoot(), "missing.pdf").getPath());
        assertNull(started());
        assertTrue(logged("File not exists"));

        // checkActivities(true) makes starting an activity fail when nothing resolves the intent,
        // as on a device with no PDF viewer, so the existing b.pdf now reaches the "Activity
        // error" branch instead of being started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Logic.OpenDocLocal(logic, folder.newFile("b.pdf").getPath());
        assertNull(started());
        assertTrue(logged("Activity error"));
    }
}
