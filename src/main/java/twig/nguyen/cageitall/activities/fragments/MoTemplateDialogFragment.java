/*
 * Shows every template in G.templates in a grid, with the id passed to newInstance marked checked.
 * Tapping a cell checks it, gives that template to the hosting activity through
 * MoTemplateDialogResponses, and closes the dialog. The host activity must implement that
 * interface, because the click handler casts getActivity() to it. Cancel closes the dialog without
 * calling back.
 */
package twig.nguyen.cageitall.activities.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import twig.nguyen.cageitall.G;
import twig.nguyen.cageitall.R;
import twig.nguyen.cageitall.data.MoustacheTemplate;
import twig.nguyen.cageitall.views.CheckableRelativeLayout;

public class MoTemplateDialogFragment extends DialogFragment
{
    private static final String KEY_TEMPLATE_ID = "currentTemplateID";
    
    
    /**
     * Stores the id in the arguments bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static MoTemplateDialogFragment newInstance(int currentTemplateID)
    {
        MoTemplateDialogFragment f = new MoTemplateDialogFragment();
        Bundle args = new Bundle();
        args.putInt(KEY_TEMPLATE_ID, currentTemplateID);
        f.setArguments(args);
        return f;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        final MoAdapter adapter = new MoAdapter(getActivity(), R.layout.gridview_item_motemplate, R.id.tvMoustacheName, G.templates);
        // The id is used as a position in G.templates, so the cell at that index is checked; -1
        // checks none.
        adapter.setSelected(getArguments().getInt(KEY_TEMPLATE_ID));
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        GridView gridview = (GridView) inflater.inflate(R.layout.dialog_motemplateselection, null);
        gridview.setAdapter(adapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Marks the tapped cell first; getSelectedPosition then equals position, so the
                // tapped template is what gets passed back.
                adapter.setSelected(position);
                MoustacheTemplate template = adapter.getItem(adapter.getSelectedPosition());
                ((MoTemplateDialogResponses)getActivity()).doPositiveClick(template);
                // Closes the dialog right after the callback, so one tap both picks and closes.
                dismiss();
            }});
        
        return new AlertDialog.Builder(getActivity())
            .setTitle("The many faces of Nicolas Cage")
            .setView(gridview)
            .setNegativeButton(android.R.string.cancel, null)
            .create();
    }
    
    
    protected class MoAdapter extends ArrayAdapter<MoustacheTemplate>
    {
        /**
         * -1 means no cell is checked.
         */
        private int selected = -1;

        public MoAdapter(Context context, int resource, int textViewResourceId, List<MoustacheTemplate> objs)
        {
            super(context, resource, textViewResourceId, objs);
        }

        public void setSelected(int position)
        {
            // Only a real change refreshes the grid, so setting the same position again does not
            // redraw it.
            if (selected != position)
            {
                selected = position;
                notifyDataSetChanged();
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            CheckableRelativeLayout layout = null;
            // Without a recycled view, ArrayAdapter inflates the item layout; its root must be a
            // CheckableRelativeLayout for the cast.
            if (convertView == null)
            {
                layout = (CheckableRelativeLayout) super.getView(position, convertView, parent);
            }
            else
            {
                layout = (CheckableRelativeLayout) convertView;
            }
            
            // Set on every call because a recycled view still carries the checked state of the
            // cell it showed before.
            layout.setChecked(position == selected);

            ImageView img = (ImageView) layout.findViewById(R.id.imgMoTemplate);
            MoustacheTemplate template = this.getItem(position);
            img.setImageResource(template.drawable);
            
            TextView name = (TextView)layout.findViewById(R.id.tvMoustacheName);
            name.setText(template.name);

            return layout;
        }
        
        public int getSelectedPosition()
        {
            return selected;
        }
    }
    
    
    
    
    /**
     * Callback the host activity implements to receive the chosen template.
     */
    public interface MoTemplateDialogResponses
    {
        public void doPositiveClick(MoustacheTemplate template);
    }
}
