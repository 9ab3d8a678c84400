/*
 * Shows the help layout and nothing else: the view is inflated against the container without
 * attaching it, and the fragment adds no listeners or state.
 */
package app.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.torlenex.android.pedometer.R;

public class StaticPageFragment extends Fragment {
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	
    	View rootView = inflater.inflate(
                R.layout.help_fragment, container, false);
        return rootView;
    }
}
