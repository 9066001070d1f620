/*
 * Groups a list of DonationCampaign entries under a name; the list is kept by reference and
 * exposed through getBadges.
 */
package app.events;

import java.util.List;

import app.model3.DonationCampaign;

public class NamedBadgeList {
    String name;
    List<DonationCampaign> badges;
    public NamedBadgeList(String name, List<DonationCampaign> badges) {
        this.name = name;
        this.badges = badges;
    }

    public List<DonationCampaign> getBadges() {
        return badges;
    }

    public String getName() {
        return name;
    }
}
