/*
 * Shows the goal menu layout and turns taps on its direct child groups into calls on a
 * MenuListener host. The listener is taken from the context in onAttach when that context is an
 * Activity, and onViewCreated falls back to getActivity() if it is still null. Once a listener
 * exists, it first receives the title view to fill in. After that, each click is routed by the
 * tapped view's id to one of five goal callbacks.
 */
package app.setup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torlenex.android.pedometer.R;

public class MenuFragment extends Fragment {

    /**
     * Null until the fragment is attached to an activity; while it is null, title binding is
     * skipped and clicks do nothing.
     */
    MenuListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            // The cast throws ClassCastException if the activity does not implement MenuListener.
            listener = (MenuListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (ViewGroup) inflater.inflate(R.layout.goal_menu_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        if (listener == null && getActivity() != null) {
            listener = (MenuListener) getActivity();
        }
        final ViewGroup menu = (ViewGroup)view;

        final TextView title = (TextView) menu.findViewById(R.id.goal_menu_title);

        if (listener != null) {
            listener.bindTitle(title);
        }

        // Only direct children that are ViewGroups get a click listener; the title TextView and
        // anything nested deeper are skipped.
        for (int i = 0; i < menu.getChildCount(); i += 1) {
            View child = menu.getChildAt(i);
            if (child instanceof ViewGroup) {
                ((ViewGroup) child).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (listener == null) { return; }
                        // Ids outside these five fall to default and are ignored.
                        switch (v.getId()) {
                            case R.id.goal_time_item:
                                listener.onTimeGoalClick();
                                break;
                            case R.id.goal_energy_item:
                                listener.onEnergyGoalClick();
                                break;
                            case R.id.goal_distance_item:
                                listener.onDistanceGoalClick();
                                break;
                            case R.id.goal_weight_item:
                                listener.onWeightLossGoalClick();
                                break;
                            case R.id.goal_clear_item:
                                listener.onClearGoalClick();
                                break;
                            default:break;
                        }
                    }
                });
            }
        }
    }

    public interface MenuListener {
        void bindTitle(TextView title);
        void onWeightLossGoalClick();
        void onEnergyGoalClick();
        void onDistanceGoalClick();
        void onTimeGoalClick();
        void onClearGoalClick();
    }
}
