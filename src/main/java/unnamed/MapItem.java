package unnamed;

/**
 * A thing placed on the map: its kind, its position in map metres and at a zoom index, its label
 * and its layer.
 */
public interface MapItem
{

    int getMapKind();

    boolean isActive();

    void onShow();

    void onHide();

    int getMapX();

    int getMapY();

    String getLabel();

    int getLayer();

    boolean isEnabled();

    /**
     * Position scaled to zoom index i, unlike getMapX and getMapY.
     */
    int mapXAt(int i);

    int mapYAt(int i);

}
