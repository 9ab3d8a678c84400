/*
 * Builds one page of the first-run setup pager, chosen by the "num" argument that onCreate reads
 * along with the default shared preferences; onViewCreated needs both and inflates the matching
 * layout into the page frame. Page 3 writes the unit choice to "unit_pref" and advances the pager,
 * and page 4 edits the value stored under "weight". The weight page converts stored kilograms to
 * pounds when the unit is not metric and spreads the rounded value over four single-digit pickers.
 * On save it rebuilds the value, converts it back to kilograms, stores it, opens MainGrid, clears
 * "usingAppForFirstTime" and finishes the activity.
 */
package app.setup;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.NumberPicker;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.torlenex.android.pedometer.MainGrid;
import com.torlenex.android.pedometer.R;
import com.torlenex.android.pedometer.SetupPagingActivity;

@TargetApi(11)
public class SetupPageFragment extends Fragment {
	/**
	 * Set in onCreate from the arguments; picks which layout onViewCreated inflates.
	 */
	private int pageIndex;
	private SharedPreferences preferences;
	private Context appContext;
	
    /**
     * Position is stored under "num", the key read back in onCreate to pick the page. Only 0–4 have
     * content; any other index leaves the frame empty.
     */
    public static SetupPageFragment newInstance(int position) {
    	SetupPageFragment f = new SetupPageFragment();
        Bundle args = new Bundle();
        args.putInt("num", position);
        f.setArguments(args);

        return f;
    }

    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    	ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.first_use_page, container, false);
        return rootView;
    }

    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	
    	
    	LayoutInflater inflater = getLayoutInflater();
    	
    	FrameLayout setupPageFrame =(FrameLayout)view.findViewById(R.id.first_use_frame);
    	
    	switch (pageIndex) {
    	case 0:
    		// Only the welcome page fades in, going from transparent to opaque over 3000 ms.
    		Animation fade = new AlphaAnimation((float)0.0, (float)1.0);
    		fade.setDuration(3000);
    		view.startAnimation(fade);
    		// Inflated without a parent and then added to the frame, so the frame becomes its
    		// parent.
    		View page0 = inflater.inflate(R.layout.first_use_welcome, null);
        	setupPageFrame.addView(page0); 
    		break;
    	case 1:
    		View page1 = inflater.inflate(R.layout.first_use_tracking, null);
        	setupPageFrame.addView(page1); 
    		break;
    	case 2:
    		View page2 = inflater.inflate(R.layout.first_use_routes, null);
        	setupPageFrame.addView(page2); 
    		break;
    	case 3:
    		View page3 = inflater.inflate(R.layout.first_use_units, null);
        	setupPageFrame.addView(page3); 
        	// Written each time this page's view is created, so the stored unit is metric until
        	// the radio group reports a change.
        	preferences.edit().putString("unit_pref", "metric").commit();
        	Button nextBtn = (Button) page3.findViewById(R.id.units_next);
        	// The host must be a SetupPagingActivity, or the cast throws; the pager scrolls
        	// smoothly to the weight page at index 4.
        	nextBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					((SetupPagingActivity) getActivity()).pager.setCurrentItem(4, true);
					
				}
			});
        	
        	// Initialize the unit preference radiogroup so the unit preferences get stored.
           	RadioGroup getUnitPreference = (RadioGroup) page3.findViewById(R.id.unit_group);
            getUnitPreference.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            	@Override
            	public void onCheckedChanged(RadioGroup group, int checkedId) {
            		// Any checked id other than metric_units, including -1 when the check is
            		// cleared, stores "us".
            		if (checkedId == R.id.metric_units) {
	                	preferences.edit().putString("unit_pref", "metric").commit();
            		} else {
	                	preferences.edit().putString("unit_pref", "us").commit();
            		}      		
            	}
            });
    		break;
    	case 4:
    	      	// initialize the widgets and values and listeners
    	
    	    		ViewGroup page4 = (ViewGroup) inflater.inflate(R.layout.first_use_weight, null);
    	        	setupPageFrame.addView(page4);
    			
  
    			// A stored string that is not a number makes Double.valueOf throw
    			// NumberFormatException; a missing key gives 0.0.
    			double weightNumber = Double.valueOf(preferences.getString("weight", "0")).doubleValue(); /* The weight is always held in kg */
    			String unit = preferences.getString("unit_pref", "metric"); /* either metric or us */
    			final RadioGroup unitsOfMass = (RadioGroup) page4.findViewById(R.id.mass_units);

    			final TextView currentWeightTxt = (TextView) page4.findViewById(R.id.current_weight);
    			
    			// set weight according to units
    			if (!unit.equals("metric")) {
    				// Converts kilograms to pounds for display: 73 kg becomes 160.93726 lbs.
    				weightNumber *= 2.20462;
    				unitsOfMass.check(R.id.lbs_units);
    			} else {
    				unitsOfMass.check(R.id.kg_units);
    			}
    			
    			String setUnit;
    			// Any unit other than "metric" is labelled lbs, matching the conversion above.
    			if (unit.equals("metric")) {
    				setUnit = "kg";
    			} else {
    				setUnit = "lbs";
    			}
    			// Rounds to one decimal for display: 160.93726 × 10 = 1609.37, which rounds to
    			// 1609 and is shown as 160.9.
    			currentWeightTxt.setText("Current setting = "+ Math.round(weightNumber * 10) / 10.0  + " " + setUnit);
    			// The pickers take the same rounded value, so 160.96 gives 161.0, not a tenths
    			// digit of 10.
    			weightNumber = Math.round(weightNumber * 10) / 10.0;
    			
    			// Splits the integer part into digits. For 160.1: hundreds 1, tens 6, ones 0.
    			int total = (int) weightNumber;
    			
    			// Integer division takes the hundreds digit and subtraction leaves the rest: for
    			// 160, place is 1 and total becomes 60. The next step gives tens 6 and leaves 0
    			// for the ones.
    			int place = total/100;
    			total -= place * 100;
    			final NumberPicker hundreds = (NumberPicker) page4.findViewById(R.id.hundreds_picker);
    			// Each picker holds a single digit from 0 to 9, so the pickers together cover 0.0
    			// to 999.9.
    			hundreds.setMaxValue(9);
    			hundreds.setMinValue(0);
    			hundreds.setFocusable(true);
                hundreds.setFocusableInTouchMode(true);
    			hundreds.setValue(place);
    			
    			place = total/10;
    			total -= place * 10;
    			final NumberPicker tens = (NumberPicker) page4.findViewById(R.id.tens_picker);
    			tens.setMaxValue(9);
    			tens.setMinValue(0);
    			tens.setFocusable(true);
                tens.setFocusableInTouchMode(true);
    			tens.setValue(place);
    			
    			place = total;
    			total -= place;
    			final NumberPicker ones = (NumberPicker) page4.findViewById(R.id.ones_picker);
    			ones.setMaxValue(9);
    			ones.setMinValue(0);
    			ones.setFocusable(true);
                ones.setFocusableInTouchMode(true);
    			ones.setValue(place);
    			
    			// Tenths digit from the fractional part: 0.1 × 10 rounds to 1.
    			total = (int) Math.round((weightNumber - (int)weightNumber) * 10);
    			final NumberPicker decimal = (NumberPicker) page4.findViewById(R.id.tenths_picker);
    			decimal.setMaxValue(9);
    			decimal.setMinValue(0);
    			decimal.setFocusable(true);
                decimal.setFocusableInTouchMode(true);
    			decimal.setValue(total);
                
    			Button cancelBtn = (Button) page4.findViewById(R.id.cancel_weight);
    			cancelBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						
					}
				});
    			
    			Button saveBtn = (Button) page4.findViewById(R.id.save_weight);
    			// Rebuilds the weight from the pickers, stores it in kilograms along with the
    			// chosen unit, then leaves setup.
    			saveBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						//Check to see if they have made a unit selection. If not, then produce a message
						int selectedId = unitsOfMass.getCheckedRadioButtonId(); 
					    // getCheckedRadioButtonId returns -1 when no button in the group is
					    // checked; in that case only a dialog is shown and nothing is saved.
					    if (selectedId == -1) { // nothing selected
							// Uses the context captured in onCreate.
							AlertDialog.Builder makeSelectionBuilder = new AlertDialog.Builder(appContext);
							makeSelectionBuilder.setMessage(R.string.make_unit_selection);
							makeSelectionBuilder.setTitle(R.string.app_name);
							makeSelectionBuilder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();									
								}
							});
							makeSelectionBuilder.show();
							
						} else {
							// Digits 1, 6, 0 and 9 give 100 + 60 + 0 + 0.9 = 160.9.
							double numberPlace = 0;
							
							numberPlace +=  hundreds.getValue() * 100;
							numberPlace += tens.getValue() * 10;
							numberPlace += ones.getValue();
							numberPlace += decimal.getValue() * .1;
							
					    	// In pounds, the display shows the entered value before it is divided
					    	// back to kilograms: 160.9 lbs is stored as about 72.98 kg.
					    	if (unitsOfMass.getCheckedRadioButtonId() == R.id.lbs_units) {
					    		currentWeightTxt.setText("Current setting = "+ Math.round(numberPlace * 10) / 10.0  + " " + "lbs"); 
					    		numberPlace = numberPlace/2.20462;
					    		// The unit preference follows the mass unit picked here,
					    		// overriding what the units page stored.
					    		preferences.edit().putString("unit_pref", "us").commit();
					    	} else {
					    		preferences.edit().putString("unit_pref", "metric").commit();
					    		currentWeightTxt.setText("Current setting = "+ Math.round(numberPlace * 10) / 10.0  + " " + "kg"); 
					    	}
					    	
					    	// Store the number in kg.
					    	preferences.edit().putString("weight", String.valueOf(numberPlace)).commit();
					    	
					    	// The first-run flag is cleared only when getActivity() is non-null and the
					    	// calls before it in this block did not throw.
					    	try {
								// Skipped when the fragment is detached; any exception thrown in
								// this block is caught and ignored.
								if (getActivity() != null) {
					    			Intent mainIntent = new Intent(getActivity(), MainGrid.class);
					    			startActivity(mainIntent);
					        		getActivity().overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
					        		preferences.edit().putBoolean("usingAppForFirstTime", false).commit();
					    		}
							} catch (Exception e) {
								
							}
					    	
			
					    	// Runs whether or not the launch block threw, closing the setup
					    	// activity.
					    	if (getActivity() != null) {
					    		getActivity().finish();
					    	}
						}
						
					}
				});
    			
    			
    		break;
    	}
    }
  
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to page 0 when getArguments() is null.
		pageIndex = (getArguments()!=null)? getArguments().getInt("num") : 0;
		// Kept so the save handler's dialog can be built after onCreate; the preferences are read
		// from the same context.
		appContext = getContext();
		preferences = PreferenceManager.getDefaultSharedPreferences(appContext);
	}
    
}
