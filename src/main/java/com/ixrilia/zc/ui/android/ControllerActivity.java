/*
 * Renders whichever DeviceManager state is current and advances it on user input or on timers.
 * show is the single entry point: it stores the state, sets which views are visible by the state's
 * kind, and wires the callbacks for that kind, each of which calls show again with the next state.
 * Callbacks posted to the main-thread handler first check that their state is still the one shown,
 * so a late timer or task notice never overwrites a newer screen.
 */
package com.ixrilia.zc.ui.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixrilia.controller.IxriliaListActivity;
import com.velraria.state.DeviceListener;
import com.velraria.state.DeviceManager;
import com.velraria.state.DeviceState;
import com.velraria.state.IdleState;
import com.velraria.state.MessageState;
import com.velraria.state.NotifyingState;
import com.velraria.state.OptionsState;

/**
 * Shows the current state of the DeviceManager of ControllerAndroidUi.shown and drives it: an
 * idle manager steps, options are listed and chosen by a tap, a running task shows its name with
 * progress (Cancel where it can be cancelled) and moves on when ready, a message shows for its
 * delay or until OK. Back at idle, the UI is done and closes.
 */
public class ControllerActivity
        extends IxriliaListActivity
        implements View.OnClickListener {

    /**
     * Bound to the main looper so that work posted from task threads touches the views on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private DeviceManager manager;

    private DeviceState state;

    private TextView title;

    private TextView text;

    private ProgressBar progress;

    private Button button;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Taken from the static handoff, since the activity is started by an Intent that carries
        // no object.
        manager = ControllerAndroidUi.shown.manager;
        final LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        title = new TextView(this);
        title.setTextSize(20);
        text = new TextView(this);
        progress = new ProgressBar(this);
        final ListView list = new ListView(this);
        list.setId(android.R.id.list);
        button = new Button(this);
        button.setOnClickListener(this);
        layout.addView(title);
        layout.addView(text);
        layout.addView(progress);
        layout.addView(list);
        layout.addView(button);
        setContentView(layout);
    }

    @Override
    protected void onResume() {

        super.onResume();
        final DeviceState current = manager.getCurrent();
        // An idle manager is stepped on entry, and the screen shows the state the step returns.
        show(current instanceof IdleState ? ((IdleState)current).step() : current);
    }

    private void show(final DeviceState next) {

        state = next;
        title.setText(next.getMessage());
        // Kinds run from 0 to 3. The text line shows for 2 and 3, the progress bar only for 2 and
        // the list only for 1; the button starts hidden and a case may reveal it.
        text.setVisibility(next.getKind() >= 2 ? View.VISIBLE : View.GONE);
        progress.setVisibility(next.getKind() == 2 ? View.VISIBLE : View.GONE);
        getListView().setVisibility(next.getKind() == 1 ? View.VISIBLE : View.GONE);
        button.setVisibility(View.GONE);
        switch (next.getKind()) {
            case 0:
                // Kind 0 has nothing to show, so the activity closes.
                finish();
                break;
            case 1:
                setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, ((OptionsState)next).getOptions()));
                break;
            case 2:
                final NotifyingState task = (NotifyingState)next;
                text.setText(task.getName());
                // Cancel is offered only when the task has a success step, which a tap on the
                // button then takes.
                if (task.hasSuccess()) {
                    button.setText(android.R.string.cancel);
                    button.setVisibility(View.VISIBLE);
                }
                // Called on the task's thread.
                task.setListener(new DeviceListener() {

                    @Override
                    public void onReady() {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                // Dropped if the screen has moved on, for instance after a tap on
                                // the button.
                                if (state == task) {
                                    show(task.fail());
                                }
                            }
                        });
                    }

                    @Override
                    public void onNameChanged(final String name) {

                        handler.post(new Runnable() {

                            @Override
                            public void run() {

                                // Only the text changes; the state and its callbacks stay as they
                                // are.
                                text.setText(name);
                            }
                        });
                    }
                });
                break;
            case 3:
                final MessageState message = (MessageState)next;
                text.setText(message.getLabel());
                // A delay of -1 means wait for OK; any other value is the number of milliseconds
                // before the message advances on its own.
                if (message.getDelay() == -1) {
                    button.setText(android.R.string.ok);
                    button.setVisibility(View.VISIBLE);
                } else {
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            // Skipped when another show has replaced this message, such as one run
                            // on resume.
                            if (state == message) {
                                show(message.advance());
                            }
                        }
                    }, message.getDelay());
                }
                break;
        }
    }

    @Override
    public void onClick(final View view) {

        // The button is only shown for a task with a success step or for a message without a
        // delay, so the state is one of those two here.
        if (state instanceof NotifyingState) {
            show(((NotifyingState)state).succeed());
        } else {
            show(((MessageState)state).advance());
        }
    }

    @Override
    protected void onListItemClick(final ListView list, final View view, final int position, final long id) {

        // The tapped row's position indexes the options the adapter was built from.
        show(((OptionsState)state).choose(position));
    }
}
