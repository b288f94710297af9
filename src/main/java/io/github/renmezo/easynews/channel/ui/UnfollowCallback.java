/*
 * Handles an unfollow request started from ChannelDetailFragment's button. On success it lowers
 * the shared channel's follower count by one and shows the new count. In every case it rebuilds
 * the button through updateFollowButton, which also hides the spinner.
 */
package io.github.renmezo.easynews.channel.ui;

import io.github.renmezo.easynews.R;
import io.github.renmezo.easynews.f.feed.Channel;
import io.github.renmezo.easynews.f.feed.channel.FollowApi;
import io.github.renmezo.easynews.api.message.UiUtils;

class UnfollowCallback implements FollowApi.UnfollowListener {
    final ChannelDetailFragment fragment;
    final Channel channel;
    UnfollowCallback(ChannelDetailFragment fragment, Channel resultChannel) {
        this.fragment = fragment;
        channel = resultChannel;
    }

    @Override
    public void err(String err) {
        // An empty message shows no snackbar, but the button is still reset.
        if (!err.isEmpty()) {
            UiUtils.showSnackbar(err);
        }
        fragment.updateFollowButton(channel);
    }

    @Override
    public void suc() {
        // unsubscribe success, update num followers
        channel.setFollowersNum(channel.getFollowersNum() - 1);
        String followersNum = fragment.context.getString(R.string.channel_followers_num, channel.getFollowersNum());
        fragment.followersView.setText(followersNum);

        fragment.updateFollowButton(channel);
    }
}
