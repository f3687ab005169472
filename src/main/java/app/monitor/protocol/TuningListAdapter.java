/*
 * List adapter for tuning rows. Each Packet supplies a row's title, default description and two
 * icon resources. The description is then replaced by a live value from ProtocolUtility, chosen by
 * matching the title against string resources, and text colors follow the shared paused and
 * overclock-disabled flags. Rows inflate one of two layouts depending on the sub-list flag and
 * reuse views through a ViewHolder kept in the view tag. Some displayed values pass through
 * localizeValue, which maps known English keywords to localized strings.
 */
package app.monitor.protocol;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.galdador.android.predator.mobile.R;
import com.galdador.android.predator.mobile.ui.Sub_TuningActivity;
import com.galdador.android.predator.mobile.ui.TuningFragment;

import java.util.List;

public class TuningListAdapter extends BaseAdapter {

    /**
     * Chooses sub_list_item over list_item in getView; fixed at construction.
     */
    private boolean subList = false;
    Context context;
    List<Packet> items;
    /**
     * Reloaded on every getView call and applied only to the title.
     */
    Typeface typeface;

    public TuningListAdapter(Context appContext, List<Packet> list, boolean isSubList) {
        this.context = appContext;
        this.items = list;
        this.subList = isSubList;
    }

    /**
     * Only the enabled-and-paused case gives a white title with a gray description. Every other
     * case gives a gray title, and when disabled and paused the description keeps whatever color
     * the recycled view already had.
     */
    public void applyTextColors(Boolean disabled, ViewHolder viewHolder) {
        if (disabled.booleanValue()) {
            if (!TuningFragment.isPaused) {
                viewHolder.title.setTextColor(Color.parseColor("#999999"));
                viewHolder.desc.setTextColor(Color.parseColor("#ffffff"));
            } else {
                viewHolder.title.setTextColor(Color.parseColor("#999999"));
            }
        } else if (!TuningFragment.isPaused) {
            viewHolder.title.setTextColor(Color.parseColor("#999999"));
            viewHolder.desc.setTextColor(Color.parseColor("#ffffff"));
        } else {
            viewHolder.title.setTextColor(Color.parseColor("#ffffff"));
            viewHolder.desc.setTextColor(Color.parseColor("#999999"));
        }
    }

    /**
     * Compares the row title against five title resources in order and shows the matching
     * ProtocolUtility field. Hotkey and lighting values are shown raw, while the CPU, GPU and last
     * values pass through localizeValue. A title matching none shows "None", so the Packet detail
     * set in getView is always overwritten. For example, a CPU overclock row whose field is
     * "Boosted" displays the localized boosted string.
     */
    public void bindSubtitle(ViewHolder viewHolder, int position, View view, ViewGroup viewGroup) {
        String subtitle;
        if (items.get(position).getMessage().equals(context.getResources().getString(R.string.tuning_Hotkey_tittle))) {
            viewHolder.desc.setText(ProtocolUtility.getTuningField0());
        } else if (items.get(position).getMessage().equals(context.getResources().getString(R.string.tuning_lighting_tittle))) {
            viewHolder.desc.setText(ProtocolUtility.getTuningField3());
        } else if (items.get(position).getMessage().equals(context.getResources().getString(R.string.tuning_cpu_oc_tittle))) {
            viewHolder.desc.setText(localizeValue(ProtocolUtility.getTuningField1()));
        } else if (items.get(position).getMessage().equals(context.getResources().getString(R.string.tuning_gpu_oc_tittle))) {
            viewHolder.desc.setText(localizeValue(ProtocolUtility.getTuningField2()));
        } else if (items.get(position).getMessage().equals(context.getResources().getString(R.string.sub_tuning_trueharmony_title))) {
            viewHolder.desc.setText(localizeValue(ProtocolUtility.getTuningField4()));
        } else {
            subtitle = "None";
            viewHolder.desc.setText(subtitle);
        }
    }

    /**
     * Exact, case-sensitive matches on fifteen keywords return a string resource. Any other value,
     * or any value when context is null, comes back unchanged. For example "Movie" maps to
     * R.string.Movies, while "movie" is returned as is. value must be non-null whenever context is
     * set, since equals is called on it.
     */
    public String localizeValue(String value) {
        if (this.context != null) {
            if (value.equals("Music")) {
                return this.context.getResources().getString(R.string.Music);
            }
            if (value.equals("Movie")) {
                return this.context.getResources().getString(R.string.Movies);
            }
            if (value.equals("General")) {
                return this.context.getResources().getString(R.string.mui_gaming_general_waves);
            }
            if (value.equals("Voice")) {
                return this.context.getResources().getString(R.string.Voice);
            }
            if (value.equals("Shooter")) {
                return this.context.getResources().getString(R.string.Shooter);
            }
            if (value.equals("RPG")) {
                return this.context.getResources().getString(R.string.RPG);
            }
            if (value.equals("Custom_Audio")) {
                return this.context.getResources().getString(R.string.CustomAudio);
            }
            if (value.equals("Automatic")) {
                return this.context.getResources().getString(R.string.Automatic);
            }
            if (value.equals("FPS")) {
                return this.context.getResources().getString(R.string.mui_gaming_fps_waves);
            }
            if (value.equals("Sports")) {
                return this.context.getResources().getString(R.string.mui_gaming_sports_waves);
            }
            if (value.equals("Normal")) {
                return this.context.getResources().getString(R.string.mui_normal_lower_gpu);
            }
            if (value.equals("Strategy")) {
                return this.context.getResources().getString(R.string.Strategy);
            }
            if (value.equals("Fast")) {
                return this.context.getResources().getString(R.string.mui_fast_gpu);
            }
            if (value.equals("Boosted")) {
                return this.context.getResources().getString(R.string.mui_boosted_gpu);
            }
            return value.equals("Extreme") ? this.context.getResources().getString(R.string.mui_extreme_gpu) : value;
        }
        return value;
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Returns the index of the first element equal to the item at position, so duplicate packets
     * at two positions report the same id.
     */
    public long getItemId(int position) {
        return (long) this.items.indexOf(getItem(position));
    }

    public View getView(int position, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (view == null) {
            // Inflated with a null parent, so the list does not supply layout params for the root
            // view.
            view = layoutInflater.inflate(this.subList ? R.layout.sub_list_item : R.layout.list_item, (ViewGroup) null);
            ViewHolder newViewHolder = new ViewHolder();
            newViewHolder.desc = (TextView) view.findViewById(R.id.desc);
            newViewHolder.title = (TextView) view.findViewById(R.id.title);
            newViewHolder.icon = (ImageView) view.findViewById(R.id.icon);
            newViewHolder.secondaryIcon = (ImageView) view.findViewById(R.id.icon1);
            // The holder is kept in the tag so recycled views skip the findViewById lookups in the
            // else branch.
            view.setTag(newViewHolder);
            viewHolder = newViewHolder;
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        this.typeface = ResourcesCompat.getFont(this.context, R.font.predator_regular);
        Packet packet = (Packet) getItem(position);
        viewHolder.desc.setText(packet.getDetail());
        viewHolder.title.setText(packet.getMessage());
        // The packet's code and size values are used as drawable resource ids for the two icons.
        viewHolder.icon.setImageResource(packet.getCode());
        viewHolder.secondaryIcon.setImageResource(packet.getSize());
        viewHolder.title.setTypeface(this.typeface);
        // Must come after the detail is set, because bindSubtitle replaces the description text.
        bindSubtitle(viewHolder, position, view, viewGroup);
        // Reads the static ocDisabled flag on each bind, so colors reflect the flag when the row
        // is drawn rather than when the adapter was built.
        applyTextColors(Boolean.valueOf(Sub_TuningActivity.ocDisabled), viewHolder);
        return view;
    }

    /**
     * Inner class holding one row's views; a new one is created only when a new view is inflated.
     */
    private class ViewHolder {
        ImageView icon;
        TextView title;
        TextView desc;
        ImageView secondaryIcon;
    }
}
