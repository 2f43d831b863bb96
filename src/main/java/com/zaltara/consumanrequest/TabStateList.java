/*
 * Shows the list of state records for one work request inside a tab. The list is built once, when
 * the view is created: the layout is inflated, the work request id is read from the fragment
 * arguments, and that request's states are loaded from the database adapter and bound to the list
 * view.
 */
package com.zaltara.consumanrequest;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.zaltara.data_access.WorkRequestStateDBAdapter;
import com.zaltara.entities.WorkRequestState;
import com.zaltara.utils.ListViewStateAdapter;

import java.util.ArrayList;

public class TabStateList extends Fragment {
    View rootView;
    private Context context;
    ListView lvStates;
    private ArrayList<WorkRequestState> states;
    private int workRequestId;
public TabStateList(){}
@Override
public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        }
@Override
public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState       ) {
        rootView = inflater.inflate(
                R.layout.fragment_states, container, false);
        context = getActivity().getApplicationContext();
        lvStates = rootView.findViewById(R.id.ot_lvwTools);

        // Must run before updateList(), because the query filters on workRequestId and would
        // otherwise use its default of 0.
        getActivityArguments();
        updateList();

        setHasOptionsMenu(true);

        return rootView;
}

private void getActivityArguments() {
        Bundle extras = this.getArguments();
        // The fragment has to be created with an arguments Bundle holding an int under "ARG_ID". A
        // Bundle without that key yields 0.
        workRequestId = extras.getInt("ARG_ID");
}


private void updateList() {
        WorkRequestStateDBAdapter stateAD = new WorkRequestStateDBAdapter(context);
        try {
        states = stateAD.getByWorkRequestId(workRequestId);


        ListViewStateAdapter lvAdapter = new ListViewStateAdapter(context, R.id.ot_lvwTools, states);
        lvStates.setAdapter(lvAdapter);

        } catch (Exception e) {
        // On failure no adapter is set, so the list view keeps whatever adapter it already had.
        // The error is only logged.
        states = new ArrayList<WorkRequestState>();
        Log.e("HerramientaOT","Error al cargar herramientas: " + e.getMessage() );
        }
}
@Override
public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
}

 }
