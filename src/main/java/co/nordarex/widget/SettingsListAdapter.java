/*
 * Builds a settings screen from three kinds of row: section headings, setting rows that may carry
 * a checkbox, and a Google sign-in row. getView calls createView, which picks the layout and
 * stores a ViewHolder in the view's tag, and then bindView fills that holder. Both methods
 * dispatch on the model's type constant. A checkbox change is forwarded to the CheckBoxListener
 * with the row's action code, so a listener must be set before any checkable row is toggled.
 * Section rows are disabled and serve only as headings.
 */
package co.nordarex.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import co.nordarex.R;

import java.util.List;

public class SettingsListAdapter extends ArrayAdapter<SettingsListAdapter.Model> {
    /**
     * Covers the three types 0 to 2 that getItemViewType returns.
     */
    private static final int VIEW_TYPE_COUNT = 3;

    private List<Model> items;
    private CheckBoxListener checkBoxListener;

    public void setCheckBoxListener(CheckBoxListener checkBoxListener) {
        this.checkBoxListener = checkBoxListener;
    }

    public SettingsListAdapter(Context context, int resource, List<Model> items) {
        super(context, resource, items);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Model getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the model type, so every row of the same kind shares one id.
        return items.get(position).getType();
    }

    @Override
    public boolean isEnabled(int position) {
        // Section headings are the only disabled rows.
        return getItem(position).getType() != Model.TYPE_SECTION;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is ignored. Single-line and two-line
        // setting rows share one view type but use different layouts, so a recycled view could
        // carry the wrong layout and a null subheader.
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View view = createView(inflater, position, parent);
        bindView(position, view, getItem(position));

        return view;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        return getItem(position).getType();
    }

    private View createView(LayoutInflater inflater, int position, ViewGroup parent) {
        View result;

        switch (getItemViewType(position)) {
            case Model.TYPE_SECTION:
                result = createSectionView(inflater, parent);
                break;
            case Model.TYPE_SETTINGS:
                result = createSettingsView(inflater, parent, (SettingsModel) getItem(position));
                break;
            case Model.TYPE_GOOGLE_PLUS:
                result = createGooglePlusView(inflater, parent, (GooglePlusModel) getItem(position));
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
        }

        return result;
    }

    private void bindView(int position, View view, Model item) {
        switch (getItemViewType(position)) {
            case Model.TYPE_SECTION:
                bindSectionView((SectionModel.ViewHolder) view.getTag(), (SectionModel) item);
                break;
            case Model.TYPE_SETTINGS:
                bindSettingsView((SettingsModel.ViewHolder) view.getTag(), (SettingsModel) item);
                break;
            case Model.TYPE_GOOGLE_PLUS:
                bindGooglePlusView((GooglePlusModel.ViewHolder) view.getTag(), (GooglePlusModel) item);
                break;
            default:
                throw new IllegalArgumentException("Unknown type " + getItemViewType(position));
        }
    }

    private View createSectionView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.settings_list_section, parent, false);
        SectionModel.ViewHolder holder = new SectionModel.ViewHolder();

        holder.sectionHeader = (TextView) view.findViewById(R.id.sectionHeader);

        view.setTag(holder);
        return view;
    }

    private View createSettingsView(LayoutInflater inflater, ViewGroup parent, SettingsModel model) {
        View view;

        // The singleline flag picks the layout. For a single-line row the subheader lookup below
        // is skipped, leaving holder.subheader null.
        if (model.isSingleline()) {
            view = inflater.inflate(R.layout.settings_list_item_singleline, parent, false);
        } else {
            view = inflater.inflate(R.layout.settings_list_item, parent, false);
        }

        SettingsModel.ViewHolder holder = new SettingsModel.ViewHolder();

        holder.header = (TextView) view.findViewById(R.id.header);

        if (!model.isSingleline()) {
            holder.subheader = (TextView) view.findViewById(R.id.subheader);
        }

        holder.checkBoxContainer = (RelativeLayout) view.findViewById(R.id.checkBoxLayout);
        holder.checkBox = (CheckBox) view.findViewById(R.id.checkBox);

        view.setTag(holder);
        return view;
    }

    private View createGooglePlusView(LayoutInflater inflater, ViewGroup parent, GooglePlusModel model) {
        View view = inflater.inflate(R.layout.settings_list_item_sign_in, parent, false);
        GooglePlusModel.ViewHolder holder = new GooglePlusModel.ViewHolder();

        holder.header = (TextView) view.findViewById(R.id.header);
        holder.subheader = (TextView) view.findViewById(R.id.subheader);

        view.setTag(holder);
        return view;
    }

    private void bindSectionView(SectionModel.ViewHolder holder, SectionModel item) {
        holder.sectionHeader.setText(item.getHeader());
    }

    private void bindSettingsView(SettingsModel.ViewHolder holder, final SettingsModel item) {
        holder.header.setText(item.getHeader());

        // Only two-line rows have a subheader view to fill.
        if (!item.isSingleline()) {
            holder.subheader.setText(item.getSubheader());
        }

        // Checkable rows show both the container and the box. Other rows hide both.
        if (item.isCheckable()) {
            // The state is set before the listener is attached, so on a freshly inflated row the
            // initial value does not trigger the callback.
            holder.checkBox.setChecked(item.isChecked());
            holder.checkBoxContainer.setVisibility(View.VISIBLE);
            holder.checkBox.setVisibility(View.VISIBLE);

            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    // Forwards the row's action code with the new state, so one listener can serve
                    // every checkable row.
                    checkBoxListener.onSettingsCheckBoxChanged(item.getAction(), checked);
                }
            });
        } else {
            holder.checkBoxContainer.setVisibility(View.GONE);
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    private void bindGooglePlusView(GooglePlusModel.ViewHolder holder, GooglePlusModel item) {
        // A null account name means signed out: the subheader is hidden and the sign-in prompt is
        // shown. Otherwise the row shows the signed-in text and the account name.
        holder.subheader.setVisibility(item.getAccountName() == null ? View.GONE : View.VISIBLE);

        if (item.getAccountName() != null) {
            holder.header.setText(getContext().getString(R.string.signed_in));
            holder.subheader.setText(item.getAccountName());
        } else {
            holder.header.setText(getContext().getString(R.string.sign_in_with_google));
        }
    }

    /**
     * The type fixed at construction drives the view type, the item id, the enabled state and the
     * holder casts.
     */
    public abstract static class Model {
        public static final int TYPE_SECTION = 0;
        public static final int TYPE_SETTINGS = 1;
        public static final int TYPE_GOOGLE_PLUS = 2;

        private int type;

        public Model(int type) {
            this.type = type;
        }

        public int getType() {
            return this.type;
        }
    }

    public interface CheckBoxListener {
        public void onSettingsCheckBoxChanged(int action, boolean checked);
    }

    public static class SectionModel extends Model {
        private String header;

        public SectionModel(String header) {
            super(TYPE_SECTION);
            // The header is stored uppercased once, using the default locale, so every bind shows
            // the same form.
            this.header = header.toUpperCase();
        }

        public String getHeader() {
            return this.header;
        }

        final static class ViewHolder {
            TextView sectionHeader;
        }
    }

    public static class SettingsModel extends Model {
        private int action;
        private String header;
        private String subheader;
        private boolean singleline;

        private boolean checkable;
        private boolean checked;

        /**
         * Builds a row without a checkbox. A null subheader makes the row single-line.
         */
        public SettingsModel(int action, String header, String subheader) {
            super(TYPE_SETTINGS);

            this.header = header;

            if (subheader == null) {
                this.singleline = true;
            } else {
                this.singleline = false;
                this.subheader = subheader;
            }

            this.checkable = false;
            this.action = action;
        }

        /**
         * Builds a checkable row with its initial state. Its single-line rule is the same as in
         * the other constructor.
         */
        public SettingsModel(int action, String header, String subheader, boolean checked) {
            super(TYPE_SETTINGS);

            this.header = header;

            if (subheader == null) {
                this.singleline = true;
            } else {
                this.singleline = false;
                this.subheader = subheader;
            }

            this.checkable = true;
            this.checked = checked;
            this.action = action;
        }

        public boolean isChecked() {
            return this.checked;
        }

        public boolean isCheckable() {
            return this.checkable;
        }

        public String getHeader() {
            return this.header;
        }

        public String getSubheader() {
            return this.subheader;
        }

        /**
         * Does not change singleline, so a row built without a subheader stays single-line and
         * never shows this text.
         */
        public void setSubheader(String subheader) {
            this.subheader = subheader;
        }

        public boolean isSingleline() {
            return this.singleline;
        }

        public int getAction() {
            return this.action;
        }

        final static class ViewHolder {
            TextView header;
            TextView subheader;
            RelativeLayout checkBoxContainer;
            CheckBox checkBox;
        }
    }

    public static class GooglePlusModel extends Model {
        private int action;
        private String accountName;

        public GooglePlusModel(int action, String accountName) {
            super(TYPE_GOOGLE_PLUS);

            this.accountName = accountName;
            this.action = action;
        }

        public String getAccountName() {
            return this.accountName;
        }

        public int getAction() {
            return this.action;
        }

        final static class ViewHolder {
            TextView header;
            TextView subheader;
        }
    }
}
