/*
 * Checks the terms screen's two buttons. The terms button opens TermsOfService, whose text begins
 * with its heading. Agree stores tos_accepted in the default preferences, starts
 * LocationSetupScreen and finishes the screen.
 */
package com.torlenex.android.pedometer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TOSAgreementTest {

    @Test
    public void termsButtonShowsTheTermsAndAgreeGoesOnToSetup() {
        TOSAgreement tos = Robolectric.buildActivity(TOSAgreement.class).setup().get();

        tos.findViewById(R.id.terms_of_service).performClick();
        Intent terms = shadowOf(tos).getNextStartedActivity();
        assertEquals(TermsOfService.class.getName(), terms.getComponent().getClassName());
        // The started intent is only recorded, not run, so the terms page is built from it here.
        TermsOfService page = Robolectric.buildActivity(TermsOfService.class, terms).setup().get();
        assertTrue(((TextView) page.findViewById(R.id.terms_text)).getText().toString().startsWith("Terms of Service"));

        tos.findViewById(R.id.agree_terms).performClick();
        // This reads androidx PreferenceManager's default file, the same one StartApp writes
        // through the platform PreferenceManager.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(tos).getBoolean("tos_accepted", false));
        assertEquals(LocationSetupScreen.class.getName(), shadowOf(tos).getNextStartedActivity().getComponent().getClassName());
        assertTrue(tos.isFinishing());
    }
}
