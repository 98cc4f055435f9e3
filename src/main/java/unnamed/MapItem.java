package unnamed;

/**
 * A list view source with index mapping in both directions.
 */
public interface MapItem
{

    int getWidth();

    boolean isActive();

    void onShow();

    void onHide();

    int getCount();

    int getIndex();

    String getLabel();

    int getColor();

    boolean isEnabled();

    int mapIndex(int i);

    int mapBack(int i);

}
