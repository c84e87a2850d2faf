// Stand-in for the platform's list user options: the person's display choices for a list.
package kd.bos.entity.list.option;

public class ListUserOption {

    private boolean gridStriped;

    public boolean isGridStriped() {
        return gridStriped;
    }

    public void setGridStriped(boolean gridStriped) {
        this.gridStriped = gridStriped;
    }
}
