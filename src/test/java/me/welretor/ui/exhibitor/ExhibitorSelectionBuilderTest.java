/*
 * Checks how ExhibitorSelectionBuilder turns chained selection calls into a SQL where-clause
 * paired with its bind arguments. Each fragment is wrapped in parentheses and joined with AND, and
 * the whole is wrapped once more. Bind values keep call order, and a group-by clause is appended
 * last. Some selectors inline their value in the text instead of binding it.
 */
package me.welretor.ui.exhibitor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.welretor.cache.UserContextCacheImpl;

@RunWith(RobolectricTestRunner.class)
public class ExhibitorSelectionBuilderTest {

    @Test
    public void joinsFragmentsInParenthesesKeepingArgumentOrderAndGroupBy() {
        // With no selection at all, the result is only the group-by text with its leading space,
        // and no empty parentheses.
        assertEquals(" group by items.booth_identifier", new ExhibitorSelectionBuilder().groupBy("items.booth_identifier").build().first);

        Pair<String, String[]> built = new ExhibitorSelectionBuilder()
                .addSelection("items.complete != 0")
                .addSelection("items.list_id = ?", "300")
                .selectByFilterGroup("90", null)
                .groupBy("filter.filter_id")
                .build();
        // The null second argument to selectByFilterGroup adds no fragment, so three fragments are
        // joined.
        assertEquals("((items.complete != 0) AND (items.list_id = ?) AND (filter.filter_group_id = ?)) group by filter.filter_id", built.first);
        // Arguments are appended in call order, so the list id "300" comes before the filter group
        // "90".
        assertArrayEquals(new String[] {"300", "90"}, built.second);
    }

    @Test
    public void searchesInlineAnEscapedLikeAndNullAddsNothing() {
        // The booth number is written straight into the LIKE pattern, with its single quote
        // doubled as SQL string quoting needs, after a non-empty-booth guard.
        assertEquals("((items.booth_identifier != '') AND (items.booth_identifier like '%O''Hara%'))",
                new ExhibitorSelectionBuilder().selectByBoothNumber("O'Hara").build().first);
        assertEquals("((filter.filter_group_id = ?))", new ExhibitorSelectionBuilder().selectByFilterGroup("90", null).build().first);
    }

    @Test
    public void selectsTheBookmarkedIdsFromTheUserContext() {
        // The cache is a process-wide singleton, so it is cleared to keep favourites from other
        // tests out of the list.
        UserContextCacheImpl.getInstance().clear();
        // With no favourites the in-list is empty, and a null search text adds no name filter.
        assertEquals("((items.id in ()))", new ExhibitorSelectionBuilder().selectByBookmark(null).build().first);
        UserContextCacheImpl.getInstance().setFavorite("501", true);
        UserContextCacheImpl.getInstance().setFavorite("503", true);
        // Favourite ids are inlined comma-separated in the order they were set, and "ch" adds a
        // name LIKE fragment.
        assertEquals("((items.id in (501,503)) AND (items.name like '%ch%'))",
                new ExhibitorSelectionBuilder().selectByBookmark("ch").build().first);
    }
}
