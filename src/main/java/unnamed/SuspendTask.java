/*
 * Runs one of two UI actions for a notice, chosen by label and fed by the three untyped slots.
 * Label 7 records the notice as seen, and label 8 opens its link.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import app.accel.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * A single thunk type. label picks one of two actions (7 and 8; the library's other nine are in
 * src/unused), and each action casts first, second and third to the types it needs.
 */
public final class SuspendTask implements Function0<Object> {
    public final byte label;
    public final Object first;
    public final Object second;
    public final Object third;

    public SuspendTask(Object first, Object second, Object third, byte label) {
        this.label = label;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final Object invoke() {
        Object unit = Unit.INSTANCE;
        switch (label) {
            case 7:
                MainActivity mainActivity = (MainActivity) first;
                NoticeConfig notice = (NoticeConfig) second;
                MutableValue seenState = (MutableValue) third;
                // The id is written to preferences before the in-memory value changes. apply()
                // saves in the background, so the seen state survives a restart without blocking
                // the caller.
                SharedPreferences.Editor editor = mainActivity.preferences.getValue().edit();
                String noticeId = notice.id;
                editor.putString("seen_id", noticeId).apply();
                seenState.setValue(noticeId);
                return unit;
            case 8:
                Function0 onOpen = (Function0) first;
                Context context = (Context) second;
                NoticeConfig linkNotice = (NoticeConfig) third;
                // onOpen runs before the link launches, so its effect happens even if
                // startActivity throws. For example, startActivity throws
                // ActivityNotFoundException when nothing handles the URI.
                onOpen.invoke();
                Uri uri = Uri.parse(linkNotice.link);
                context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
                return unit;
        }
        // Any other label does nothing and still returns Unit.
        return unit;
    }
}
