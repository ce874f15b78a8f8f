/*
 * Turns a list of Credits into rows. Each row shows the value as a whole number of credits and the
 * denomination as a whole number with its currency. Each holder keeps the Credits it was last
 * bound to, and a tap on the row or on the buy button passes that item to the listener given at
 * construction. The list is stored by reference, with no copy made.
 */
package app.credits.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.pridatec.android.sdk.models.Credits;
import com.pridatec.ganglia.cricket.release.R;

import java.util.List;

public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.CreditViewHolder> {

    public LayoutInflater inflater;
    public List<Credits> credits;
    public OnCreditSelectedListener listener;

    public interface OnCreditSelectedListener {
        void onCreditSelected(Credits temp);
    }

    public CreditsAdapter(Context context, List<Credits> credits, OnCreditSelectedListener listener){
        inflater = LayoutInflater.from(context);
        this.credits=credits;
        this.listener = listener;
    }

    @Override
    public CreditViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = inflater.inflate(R.layout.bottom_sheet_recyclerview, viewGroup, false);
        CreditViewHolder holder = new CreditViewHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(CreditViewHolder viewHolder, int position) {
        Credits current = credits.get(position);
        viewHolder.bind(current);
    }

    @Override
    public int getItemCount() {
        return credits.size();
    }


    /**
     * The class is not static, so holders can reach the adapter's listener field.
     */
    class CreditViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public TextView titleView, subtitleView;
        public MaterialButton buyButton;
        public Credits credit;

        public CreditViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            // The title id is taken from a different R class than the subtitle and button ids.
            titleView = (TextView) itemView.findViewById(com.pridatec.android.sdk.R.id.title);
            subtitleView = (TextView) itemView.findViewById(R.id.subtitle);
            buyButton = (MaterialButton)itemView.findViewById(R.id.buy);
            buyButton.setOnClickListener(this);
        }

        public void bind(Credits temp) {
            credit = temp;
            // The int casts drop any fractional part before the numbers are shown.
            String title = ((int)credit.getValue()) + " Credits";
            String subtitle = ((int)credit.getDenomination()) + " " + credit.getCurrency();
            titleView.setText(title);
            subtitleView.setText(subtitle);
            // The tag keeps the denomination without the cast, joined to the currency by a colon.
            buyButton.setTag(temp.getDenomination() + ":" + temp.getCurrency());
        }

        @Override
        public void onClick(View v)
        {
            // When no listener was given, taps are ignored.
            if (listener != null) {
                listener.onCreditSelected(credit);
            }
        }

    }
}
