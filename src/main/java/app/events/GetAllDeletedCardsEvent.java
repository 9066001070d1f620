package app.events;

/**
 * The number of deleted cards.
 */
public class GetAllDeletedCardsEvent {
    int count;

    public GetAllDeletedCardsEvent(int count) {
        this.count = count;
    }

    public int getCount() {
        return count;
    }
}
