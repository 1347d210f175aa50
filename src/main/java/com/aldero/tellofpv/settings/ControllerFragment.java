/*
 * Shows one status line each for the master and the student controller, found through
 * ControllerManager at the moment refresh runs. onCreateView inflates the layout and keeps the two
 * text views, and refresh fills them through describe, which formats either a "none" line or a
 * line with the controller's details. The texts are set only by refresh, so they keep their layout
 * text until the tab is refreshed after the view exists.
 */
package com.aldero.tellofpv.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldero.tellofpv.controller.Controller;
import com.aldero.tellofpv.input.ControllerManager;
import com.aldero.tellofpv.util.Util;
import com.aldero.vgps.R;

// Controllers tab: the master and the student controller found, their state and battery
public class ControllerFragment extends Fragment implements TabPage {
    private TextView txtMaster;
    private TextView txtStudent;

    @Override
    public int getTabTitle() {
        return R.string.set_tab_controllers;
    }

    @Override
    public void onTabHidden() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.settings_controller, container, false);
        txtMaster = (TextView) view.findViewById(R.id.setTxtMaster);
        txtStudent = (TextView) view.findViewById(R.id.setTxtStudent);
        return view;
    }

    @Override
    public void refresh() {
        // null until onCreateView has run
        if (txtMaster != null) {
            txtMaster.setText(describe(R.string.set_controller_master, ControllerManager.findMasterController()));
            // txtStudent is assigned together with txtMaster in onCreateView, so the single null
            // check covers both views.
            txtStudent.setText(describe(R.string.set_controller_student, ControllerManager.findStudentController()));
        }
    }

    /**
     * role is a string resource id for the role name, resolved with getString. A null controller
     * gives the "none" format with only that name; otherwise the name, type, state and level fill
     * set_controller_line.
     */
    private String describe(int role, Controller controller) {
        if (controller == null) {
            return Util.formatResource(R.string.set_controller_none, getString(role));
        }
        return Util.formatResource(R.string.set_controller_line, getString(role), controller.getName(),
                controller.getType(), controller.getState(), controller.getLevel());
    }
}
