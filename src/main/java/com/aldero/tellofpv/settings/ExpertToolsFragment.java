/*
 * Expert tools tab in which three buttons share one output text view. One button shows a dump of
 * all preferences. Another asks for confirmation, then removes every preference whose key starts
 * with "controller:" and shows a fresh dump. The third builds a status report from the drone link
 * and the drone controller. output is assigned in onCreateView before any listener can run.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.AppPrefs;
import com.aldero.tellofpv.TelloApp;
import com.aldero.tellofpv.control.DroneController;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

// Expert tools tab: preferences dump and reset, link and drone status
public class ExpertToolsFragment extends Fragment implements TabPage {
    private TextView output;

    @Override
    public int getTabTitle() {
        return R.string.set_tab_expert_tools;
    }

    @Override
    public void onTabHidden() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_expert_tools, container, false);
        output = (TextView) view.findViewById(R.id.setTxtToolsOutput);

        view.findViewById(R.id.setBtnDumpPrefs).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                output.setText(AppPrefs.dumpPrefs(true));
            }
        });
        view.findViewById(R.id.setBtnClearControllers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear runs only inside the confirm callback; the null last argument gives no
                // action for the other choice.
                Util.showConfirm(R.string.set_clear_controllers, R.string.set_clear_controllers_confirm, new Runnable() {
                    @Override
                    public void run() {
                        AppPrefs.clearPrefix("controller:");
                        // Dumping again right after the clear shows that the controller entries
                        // are gone.
                        output.setText(AppPrefs.dumpPrefs(true));
                    }
                }, null);
            }
        });
        view.findViewById(R.id.setBtnStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DroneController drone = TelloApp.getInstance().getDroneController();
                // The report begins with the link's status line, and the drone controller then
                // appends its own status below it.
                StringBuffer sb = new StringBuffer();
                sb.append(drone.getDroneLink().describeStatus()).append('\n');
                drone.appendStatus(sb);
                output.setText(sb.toString());
            }
        });
        return view;
    }
}
