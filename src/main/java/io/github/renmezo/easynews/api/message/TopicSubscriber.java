/*
 * Subscribes this device to Firebase Cloud Messaging topics so it receives messages sent to them;
 * subscribeToDefaultTopics registers the two news topics.
 */
package io.github.renmezo.easynews.api.message;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public class TopicSubscriber {

    public static void subscribeToDefaultTopics(){
        subscribeToTopic("TOPIC_NHK_EASY_NEWS");
        subscribeToTopic("TOPIC_NHK_NORMAL_NEWS");
    }

    public static void subscribeToTopic(String topicName){
        // The subscription runs asynchronously and this method returns before it finishes. The
        // completion listener is empty, so neither success nor failure is acted on.
        FirebaseMessaging.getInstance().subscribeToTopic(topicName)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }
}
