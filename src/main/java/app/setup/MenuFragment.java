package app.setup;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Menu whose clickable children report to a MenuListener. The host must implement that interface.
 */
public class MenuFragment extends Fragment {

    MenuListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An Activity that does not implement MenuListener makes this cast throw
        // ClassCastException.
        if (context instanceof Activity) {
            listener = (MenuListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return (ViewGroup) inflater.inflate(2131492940, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Second chance to find the listener when none was set from the context.
        if (listener == null && getActivity() != null) {
            listener = (MenuListener) getActivity();
        }
        final ViewGroup menu = (ViewGroup)view;

        final TextView title = (TextView) menu.findViewById(2131296489);

        // The title stays unbound if no listener was found.
        if (listener != null) {
            listener.bindTitle(title);
        }

        // Only direct ViewGroup children get click handlers. Other children and deeper descendants
        // are not clickable through this loop.
        for (int i = 0; i < menu.getChildCount(); i += 1) {
            View child = menu.getChildAt(i);
            if (child instanceof ViewGroup) {
                ((ViewGroup) child).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks do nothing until a listener exists.
                        if (listener == null) { return; }
                        switch (v.getId()) {
                            case 2131296440:
                                listener.onFirstItemClick();
                                break;
                            case 2131296523:
                                listener.onSecondItemClick();
                                break;
                            case 2131296558:
                                listener.onThirdItemClick();
                                break;
                            case 2131296580:
                                listener.onFourthItemClick();
                                break;
                            case 2131297080:
                                listener.onFifthItemClick();
                                break;
                            // Ids outside the five listed are ignored.
                            default:break;
                        }
                    }
                });
            }
        }
    }

    public interface MenuListener {
        void bindTitle(TextView title);
        void onFourthItemClick();
        void onSecondItemClick();
        void onThirdItemClick();
        void onFirstItemClick();
        void onFifthItemClick();
    }
}
