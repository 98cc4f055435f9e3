package unnamed;

/**
 * One page of a paged search result; Task.updateList pages through it 10 records at a time.
 */
final class ResultPage {
    // number of records the search found in all
    public int total;

    public ResultPage(int total) {
        // e.g. total 25 gives three pages of 10, the last holding 5.
        this.total = total;
    }
}
