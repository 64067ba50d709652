/*
 * Title with a list of items that defaults to an empty immutable list.
 */
package jp.melvalia.speaker.data.db.helper;

import java.util.Collections;
import java.util.List;

public final class TitledItems {
    public String title;
    public List<String> items = Collections.emptyList();
}
