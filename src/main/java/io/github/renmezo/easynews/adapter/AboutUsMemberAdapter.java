/*
 * Shows team members as a grid or list of names and avatars. Each avatar is loaded by Picasso from
 * a URL built from ApiConfig.appSourceUrl and the member's avatar path. A random colour from
 * UiUtils is set as the background behind it.
 */
package io.github.renmezo.easynews.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.api.message.ApiConfig;
import io.github.renmezo.easynews.api.message.UiUtils;
import io.github.renmezo.easynews.info.TeamInfo.Member;

import java.util.ArrayList;

public class AboutUsMemberAdapter extends RecyclerView.Adapter<AboutUsMemberAdapter.MemberHolder> {
    private Context context;
    /**
     * May be null; getItemCount then reports zero rows.
     */
    private ArrayList<Member> members;

    public AboutUsMemberAdapter(Context context, ArrayList<Member> members) {
        this.context = context;
        this.members = members;
    }

    @Override
    public MemberHolder onCreateViewHolder(ViewGroup parent, int vType) {
        View itemView = LayoutInflater.from(context).inflate(R.layout.item_about_us_member, parent, false);
        return new MemberHolder(itemView);
    }

    @Override
    public void onBindViewHolder(MemberHolder holder, int pos) {
        final Member member = members.get(pos);
        holder.name.setText(member.getName());
        // randomKeepColor gives a colour resource id that getColor resolves. A new pick is made on
        // every bind, so a recycled row can change colour.
        holder.avatar.setBackgroundColor(context.getResources().getColor(UiUtils.randomKeepColor()));
        // The member's avatar URL is a path appended to appSourceUrl, so it must not be an
        // absolute URL.
        final String url = ApiConfig.appSourceUrl + member.getAvatarUrl();
        RequestCreator r = Picasso.get()
                .load(url)
                .fit()
                .centerCrop();
        r.into(holder.avatar);
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the adapter can be built before the data arrives.
        if (members == null) return 0;
        return members.size();
    }

    class MemberHolder extends RecyclerView.ViewHolder {
        final ImageView avatar;
        final TextView name;

        MemberHolder(View itemView) {
            super(itemView);
            avatar = (ImageView) itemView.findViewById(R.id.member_avatar);
            name = (TextView) itemView.findViewById(R.id.member_name);
        }
    }
}
