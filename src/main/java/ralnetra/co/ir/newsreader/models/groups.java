/*
 * Gson wrapper whose groups JSON array becomes a list of newsgroup items.
 */
package ralnetra.co.ir.newsreader.models;

import java.util.List;

public class groups
{
    public List<newsgroup> groups;
}
