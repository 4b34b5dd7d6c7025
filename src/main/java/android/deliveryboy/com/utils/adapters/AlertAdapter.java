/*
 * Shows a list of strings in rows, each with a title and a right-aligned description, by splitting
 * every entry at '#' into those two parts. getView reuses the row the list hands back when there
 * is one, otherwise inflates the _alert_item layout. It then fills both text views and stretches
 * the description across the row.
 */
package android.deliveryboy.com.utils.adapters;

import android.content.Context;
import android.deliveryboy.com.R;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class AlertAdapter extends ArrayAdapter<String> {
    private ArrayList<String> list;
    private Context mContext;
    /**
     * Looks up the same two text views as getView and gives the description the same full-width,
     * right-aligned layout.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title, title_des;

        public MyViewHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.title);
            title_des = (TextView) view.findViewById(R.id.title_des);
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

            title_des.setLayoutParams(layoutParam);
            title_des.setGravity(Gravity.RIGHT);
        }
    }

    public AlertAdapter(Context context, int textViewResourceId,
                                ArrayList<String> list) {
        super(context, textViewResourceId, list);
        this.list = list;
        mContext = context;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(mContext);
            v = vi.inflate(R.layout._alert_item, null);

        }
        TextView title = (TextView) v.findViewById(R.id.title);
        TextView title_des = (TextView) v.findViewById(R.id.title_des);

        // each entry is "title#description"
        title.setText(list.get(position).split("#")[0]);
        // The entry must contain '#' with text after it: "Name#Value" gives "Value", but "Name#"
        // or "Name" splits into one part and index 1 throws ArrayIndexOutOfBoundsException.
        title_des.setText(list.get(position).split("#")[1]);

        // Applied on every call, so recycled rows and newly inflated ones end up with the same
        // width, weight and right alignment.
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        title_des.setLayoutParams(layoutParam);
        title_des.setGravity(Gravity.RIGHT);
        return v;
    }



}
