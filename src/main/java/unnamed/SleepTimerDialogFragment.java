/*
 * Dialog for the sleep timer. A circular seek bar sets the duration and a switch turns the timer
 * on or off, and both are saved in AppPreferences. Each saved change sends either the timer-start
 * action or the sleep-end action, chosen by the enabled setting, and building the dialog sends one
 * of them as well. While the dialog exists, a receiver for "action.it.timer.sender" moves the seek
 * bar to the broadcast's "timer" extra. That receiver is registered in onCreateDialog and
 * unregistered in onDestroy.
 */
package unnamed;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.player.tubevideo.R;
import com.player.tubevideo.utils.CircularSeekBar;

public class SleepTimerDialogFragment extends DialogFragment {


    /**
     * ARGB colors for the seek bar. The progress arc uses colorAccent while the timer is enabled
     * and colorOff while it is disabled.
     */
    final int	colorAccent		    	= 0xff24c2ee;
    final int	colorTrack		    	= 0xffb4b4b4;
    final int	colorPointer		    = 0xff24b7ee;
    final int	colorOff                = 0xff656565;
    TextView	minuteText;
    CircularSeekBar timerSeekBar;

    private AppPreferences settings;

    int currentTimer = 0;
    boolean dragging = false;



    public SleepTimerDialogFragment() {}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // The timer receiver is registered on the activity each time the dialog is created.
        // onDestroy removes it.
        registerTimerReceiver();
        return createDialog(getActivity());
    }


    private Dialog createDialog(final FragmentActivity activity) {

        settings = new AppPreferences(activity);
        currentTimer = settings.getSleepTimer()  ;

        LayoutInflater inflater = LayoutInflater.from(activity);
        View view = inflater.inflate(R.layout.layout_dialog_timer_sleep, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Time sleep");
        builder.setView(view);

        minuteText = (TextView) view.findViewById(R.id.txt_minute);
        minuteText.setText(TimeFormatter.format(settings.getSleepTimer()));

        timerSeekBar =  (CircularSeekBar) view.findViewById(R.id.seek_timer);
        timerSeekBar.setPointerColor(colorPointer);
        timerSeekBar.setPointerHaloColor(colorAccent);
        timerSeekBar.setPointerAlphaOnTouch(colorAccent);
        timerSeekBar.setCircleColor(colorTrack);
        // The arc color shows the saved enabled state from the moment the dialog opens.
        if (settings.isSleepTimerEnabled()) {
            timerSeekBar.setCircleProgressColor(colorAccent);
        } else {
            timerSeekBar.setCircleProgressColor(colorOff);
        }

        // The maximum is 120 * 60 * 1000 = 7,200,000, in the same unit that the settings store and
        // that TimeFormatter formats.
        timerSeekBar.setMax(120 * 60 * 1000);
        timerSeekBar.setProgress(settings.getSleepTimer());
        timerSeekBar.setOnSeekBarChangeListener(new CircularSeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(CircularSeekBar seekBar) {
                dragging = false;
                // The value is saved only when the finger lifts. Then the start action is sent if
                // the timer is enabled, and the end action if it is not.
                int ms = seekBar.getProgress();
                minuteText.setText(TimeFormatter.format(ms));

                settings.setSleepTimer(ms);
                if(settings.isSleepTimerEnabled()){
                    activity.sendBroadcast(new Intent("action.it.change.statusbar.timer.start"));
                } else {
                    activity.sendBroadcast(new Intent("a.action.it.sleep.end"));
                }


            }

            @Override
            public void onStartTrackingTouch(CircularSeekBar seekBar) {
                // Only sets the flag; the value is saved in onStopTrackingTouch.
                dragging = true;
            }

            @Override
            public void onProgressChanged(CircularSeekBar seekBar, int progress, boolean fromUser) {
                // Only updates the label. Nothing is saved until onStopTrackingTouch runs.
                minuteText.setText(TimeFormatter.format(progress));
            }
        });

        Switch checkTimer = (Switch) view.findViewById(R.id.switch_time);
        checkTimer.setChecked(settings.isSleepTimerEnabled());

        checkTimer.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The new state is saved before the arc color changes and before the matching
                // broadcast is sent.
                settings.setSleepTimerEnabled(isChecked);
                if (isChecked) {
                    timerSeekBar.setCircleProgressColor(colorAccent);
                    activity.sendBroadcast(new Intent("action.it.change.statusbar.timer.start"));
                } else {
                    timerSeekBar.setCircleProgressColor(colorOff);
                    activity.sendBroadcast(new Intent("a.action.it.sleep.end"));
                }
            }
        });
        // Sent once while the dialog is built, so listeners get the saved state even if the user
        // changes nothing.
        if(settings.isSleepTimerEnabled())
        {
            activity.sendBroadcast(new Intent("action.it.change.statusbar.timer.start"));
        }else{
            activity.sendBroadcast(new Intent("a.action.it.sleep.end"));
        }

        // The only button is labeled Cancel and does nothing beyond the default dismissal. The
        // listeners above have already saved any changes.
        builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        AlertDialog dialog = builder.create();
        // When popup mode is above zero, the window uses the system-alert type so it can show over
        // other apps' windows.
        if(settings.getPopupMode() > 0) {
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        }
        return dialog;
    }
    private void registerTimerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("action.it.timer.sender");
        getActivity().registerReceiver(timerReceiver, filter);
    }

    private BroadcastReceiver timerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals("action.it.timer.sender")) {
                // If the extra is missing, the value is 0 and the seek bar moves to the start.
                int ms = intent.getIntExtra("timer", 0);
                timerSeekBar.setProgress(ms);
            }
        }
    };
    @Override
    public void onDestroy() {
        // Removes the receiver registered in onCreateDialog before the fragment is destroyed.
        getActivity().unregisterReceiver(timerReceiver);
        super.onDestroy();
    }
}
