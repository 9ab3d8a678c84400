/*
 * Holds a media content object and an image scale type for a native ad view, and forwards each one
 * to a delegate once a delegate is attached. Each setter stores its value with a flag marking it
 * as set, then calls the current delegate if there is one. Each attach method stores the delegate
 * and replays a stored value, so a setter and its attach may run in either order. Setting non-null
 * content also asks the content's own delegate to render into this view, and clears the child
 * views when that does not succeed.
 */
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.os.RemoteException;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.android.gms.internal.ads.Qj;
import com.google.android.gms.internal.ads.Sj;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.ads.xk;

import logging.ErrorLog;
import media.MediaContent;

public class b_2 extends FrameLayout {

    private Qj j;
    /**
     * Set on every setMediaContent call, including one with null, so a later attach replays null
     * too.
     */
    private boolean i;
    private ImageView.ScaleType k;
    private boolean l;
    private Sj m;
    private MediaContent h;

    public b_2(Context context) {
        super(context);
    }

    /**
     * Replays media content set earlier, so the setter and this attach can run in either order.
     */
    protected final synchronized void a(Qj delegate) {
        j = delegate;
        if (i) {
            delegate.a(h);
        }
    }

    protected final synchronized void b(Sj delegate) {
        m = delegate;
        if (l) {
            delegate.a(k);
        }
    }

    public MediaContent getMediaContent() {
        return h;
    }

    public void setMediaContent(MediaContent mediaContent) {
        i = true;
        h = mediaContent;
        Qj delegate = j;
        if (delegate != null) {
            delegate.a(mediaContent);
        }
        if (mediaContent == null) {
            return;
        }
        try {
            xk mediaDelegate = mediaContent.getDelegate();
            if (mediaDelegate == null) {
                return;
            }
            // Primary content is tried first, and secondary is tried only when there is no
            // primary; a true result means the delegate took this view.
            if (mediaContent.hasPrimaryContent()) {
                if (mediaDelegate.O(ObjectWrapper.wrap(this))) {
                    return;
                }
            } else if (mediaContent.hasSecondaryContent()) {
                if (mediaDelegate.K0(ObjectWrapper.wrap(this))) {
                    return;
                }
            }
            // Reached when neither call returned true or the content has neither kind, so old
            // child views are dropped.
            removeAllViews();
        } catch (RemoteException e) {
            removeAllViews();
            ErrorLog.log("", e);
        }
    }

    public void setImageScaleType(ImageView.ScaleType scaleType) {
        l = true;
        k = scaleType;
        Sj delegate = m;
        if (delegate != null) {
            delegate.a(scaleType);
        }
    }
}
