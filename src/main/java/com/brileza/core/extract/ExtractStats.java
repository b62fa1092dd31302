package com.brileza.core.extract;

/**
 * Counters for mail that could not be saved whole.
 *
 * <p>{@code missing + search} count entries that never arrived;
 * {@code tooBig + damaged + embedded + empty} count mail with a recorded problem.
 * The first non-blank subject passed in is kept as an example.</p>
 */
public final class ExtractStats {

    private int missing;
    private int search;
    private int tooBig;
    private int damaged;
    private int embedded;
    private int empty;
    private String example;

    /**
     * Add {@code n} missing entries; non-positive counts are ignored.
     *
     * @param n number of missing entries
     */
    public void addMissing(int n) {
        // Non-positive counts are ignored, so a counter never decreases.
        if (n > 0) {
            missing += n;
        }
    }

    /**
     * Add {@code n} search hits; non-positive counts are ignored.
     *
     * @param n number of search hits
     */
    public void addSearchHits(int n) {
        if (n > 0) {
            search += n;
        }
    }

    /**
     * Count one message too large to extract, keeping its subject as the example.
     *
     * @param subject the message subject (used as the example label)
     */
    public void countTooBig(String subject) {
        tooBig++;
        rememberExample(subject);
    }

    /**
     * Count one damaged message, keeping its subject as the example.
     *
     * @param subject the message subject (used as the example label)
     */
    public void countDamaged(String subject) {
        damaged++;
        rememberExample(subject);
    }

    /**
     * Count one message whose embedded item was lost, keeping its subject as the
     * example.
     *
     * @param subject the message subject (used as the example label)
     */
    public void countEmbedded(String subject) {
        embedded++;
        rememberExample(subject);
    }

    /**
     * Count one empty message, keeping its subject as the example.
     *
     * @param subject the message subject (used as the example label)
     */
    public void countEmpty(String subject) {
        empty++;
        rememberExample(subject);
    }

    private void rememberExample(String subject) {
        // Only the first non-blank subject is kept, stored trimmed; later calls leave it
        // unchanged.
        if (example == null && subject != null && !subject.isBlank()) {
            example = subject.trim();
        }
    }

    /**
     * Fold another stats block into this one, summing the counters and
     * keeping this block's example (the other's only if none was set). A
     * {@code null} {@code other} is ignored.
     *
     * @param other another stats block to merge, or {@code null}
     */
    public void merge(ExtractStats other) {
        if (other == null) {
            return;
        }
        // other is only read; merging the same block twice counts it twice.
        missing += other.missing;
        search += other.search;
        tooBig += other.tooBig;
        damaged += other.damaged;
        embedded += other.embedded;
        empty += other.empty;
        // other's example is already trimmed and non-blank, so it is adopted as-is when this block
        // has none.
        rememberExample(other.example); // keeps this example, adopts the other IFF empty
    }

    /**
     * Entries that never arrived.
     *
     * @return missing-mail count
     */
    public int missing() {
        return missing;
    }

    /**
     * Search hits counted.
     *
     * @return search-hit count
     */
    public int search() {
        return search;
    }

    /**
     * Messages counted as too big.
     *
     * @return too-big count
     */
    public int tooBig() {
        return tooBig;
    }

    /**
     * Messages counted as damaged.
     *
     * @return damaged count
     */
    public int damaged() {
        return damaged;
    }

    /**
     * Embedded items that were lost.
     *
     * @return embedded-items-lost count
     */
    public int embedded() {
        return embedded;
    }

    /**
     * Messages counted as empty.
     *
     * @return empty-mail count
     */
    public int empty() {
        return empty;
    }

    /**
     * {@code tooBig + damaged + embedded + empty}.
     *
     * @return the number of messages with a recorded problem
     */
    public int skipped() {
        // Example: tooBig 1 and damaged 2 give 3.
        return tooBig + damaged + embedded + empty;
    }

    /**
     * {@code missing + search + skipped}.
     *
     * @return the total number of reported problems
     */
    public int totalProblems() {
        // Example: missing 4 plus skipped 3 gives 7.
        return missing + search + skipped();
    }

    /**
     * The first recorded non-blank subject.
     *
     * @return an example subject, or {@code null} if none was recorded
     */
    public String example() {
        return example;
    }

    @Override
    public String toString() {
        return "LeftOut[missing=" + missing + ", search=" + search
                + ", tooBig=" + tooBig + ", damaged=" + damaged
                + ", embedded=" + embedded + ", empty=" + empty
                + ", example=" + example + "]";
    }
}
