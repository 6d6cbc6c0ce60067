/*
 * Walks each category's subcategories in content order and keeps each subcategory whose push info
 * is of TOPIC type as a push-enabled channel. Only the first subcategory seen for each audience id
 * is kept, and the result is an unmodifiable list.
 */
package com.obdaro.mlndata.channels.topics;

import com.obdaro.mlndata.channels.ContentChannel;
import com.obdaro.mlndata.content.Category;
import com.obdaro.mlndata.content.ChannelType;
import com.obdaro.mlndata.content.ContentRetriever;
import com.obdaro.mlndata.content.Subcategory;
import com.obdaro.mlndata.content.data.PushInfo;
import com.obdaro.mlndata.content.uri.MlnNavUri;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The push topics of the app's subcategories, in content order, one per audience id. */
public class TopicChannels {

    private final List<ContentChannel> channels;

    private TopicChannels(List<ContentChannel> channels) {
        this.channels = Collections.unmodifiableList(channels);
    }

    public static TopicChannels fromContent(ContentRetriever content) {
        Map<String, ContentChannel> channels = new LinkedHashMap<>();
        for (Category category : content.getCategories()) {
            for (Subcategory subcategory : category.getSubcategories()) {
                PushInfo info = subcategory.getPushInfo();
                // Skips subcategories without push info, non-topic types and audience ids already
                // taken.
                if (info != null && info.getType() == ChannelType.TOPIC && !channels.containsKey(info.getAudienceId())) {
                    // The channel id is the audience id, and its content URI points at the
                    // category and subcategory that declared it first.
                    channels.put(info.getAudienceId(), new ContentChannel(info.getAudienceId(), info.getName(), true,
                            new MlnNavUri(category.getId(), subcategory.getId())));
                }
            }
        }
        return new TopicChannels(new ArrayList<>(channels.values()));
    }

    public List<ContentChannel> getChannels() {
        return channels;
    }

    /**
     * Compares ids only, so any channel with a matching id counts as contained.
     */
    public boolean contains(ContentChannel channel) {
        for (ContentChannel topic : channels) {
            if (topic.getId().equals(channel.getId())) {
                return true;
            }
        }
        return false;
    }
}
