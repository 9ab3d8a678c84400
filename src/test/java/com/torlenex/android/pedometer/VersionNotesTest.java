/*
 * Opens the version notes in two ways. From the main grid's options menu, the list shows the notes
 * newest first and has no continue button. Built directly, it has a continue button, and Back
 * starts MainGrid and finishes the screen.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.export.DatabaseHolder;

@RunWith(RobolectricTestRunner.class)
public class VersionNotesTest {

    /**
     * Closes the database handle after every test, so none stays open into the next one.
     */
    @After
    public void closeDatabase() {
        DatabaseHolder.close();
    }

    @Test
    public void fromTheMenuListsNotesNewestFirstWithoutContinue() {
        MainGrid grid = MainScreen.openWithRoute().get();
        MainScreen.options(grid).performIdentifierAction(R.id.version_notes, 0);
        VersionNotes screen = MainScreen.next(grid, VersionNotes.class).get();
        ListView list = screen.findViewById(R.id.version_list);
        ListAdapter notes = list.getAdapter();

        // Seven entries run from version_notes_10 at the top down to version_notes_4 at the
        // bottom.
        assertEquals(7, notes.getCount());
        assertEquals(screen.getString(R.string.version_notes_10), notes.getItem(0));
        assertEquals(screen.getString(R.string.version_notes_4), notes.getItem(6));
        assertTrue(list.getDivider() instanceof BitmapDrawable);
        assertNull(screen.findViewById(R.id.continue_button));
    }

    @Test
    public void withItsContinueButtonBackGoesOnToTheMainScreen() {
        VersionNotes screen = Robolectric.buildActivity(VersionNotes.class).setup().get();

        assertNotNull(screen.findViewById(R.id.continue_button));
        // Calls onKeyDown directly rather than dispatching the key, so the activity's own Back
        // handling is what runs.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));

        assertEquals(MainGrid.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
