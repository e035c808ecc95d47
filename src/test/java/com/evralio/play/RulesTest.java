/*
 * Checks the preference rules behind the screens under Robolectric's Application: the recent live
 * ids, favourites, the order and hiding of categories in CategoryPrefsHelper, and the activation
 * code formatter.
 */
package com.evralio.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.evralio.play.helper.ActivationCodeHelper;
import com.evralio.play.helper.PreferenceHelper;
import com.evralio.play.models.CategoryModel;
import com.evralio.play.settings.CategoryPrefsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void recentsMoveToTheFrontWithoutDuplicatesAndKeepThirty() {
        PreferenceHelper prefs = new PreferenceHelper(app);
        // Adding 1 to 35 with newest first and a cap of 30 keeps 35 down to 6. Adding 20 again
        // removes its old entry and puts it in front. The list stays at 30 ids, starts 20, 35, 34
        // and still ends with 6.
        for (int i = 1; i <= 35; i++) prefs.addRecentLiveById(String.valueOf(i));
        prefs.addRecentLiveById("20");

        List<String> recents = prefs.getRecentLiveIds();
        assertEquals(30, recents.size());
        assertEquals(Arrays.asList("20", "35", "34"), recents.subList(0, 3));
        assertEquals(1, recents.stream().filter("20"::equals).count());
        assertEquals("6", recents.get(29));
    }

    @Test
    public void favouritesAreAddedOnceAndRemoved() {
        PreferenceHelper prefs = new PreferenceHelper(app);
        prefs.addFavoriteLive(7);
        // The second add of 7 leaves a single entry, so one remove clears it.
        prefs.addFavoriteLive(7);
        prefs.removeFavoriteLive(7);

        assertFalse(prefs.isFavoriteLive(7));
    }

    private static CategoryModel category(String id) {
        CategoryModel c = new CategoryModel();
        c.setCategoryId(id);
        c.setCategoryName("Categoria " + id);
        return c;
    }

    @Test
    public void hiddenCategoriesGoFirstThenTheStoredOrderAndMovesStopAtTheEnds() {
        String live = CategoryPrefsHelper.TYPE_LIVE;
        // The null entry checks that ensureOrder and applyLiveFilters survive a gap in the list.
        List<CategoryModel> cats = new ArrayList<>(Arrays.asList(category("a"), category("b"), null, category("c"), category("d")));
        CategoryPrefsHelper.ensureOrder(app, live, cats);
        // Moving a up at the top and d down at the bottom change nothing. Two moves up take d from
        // a,b,c,d to a,b,d,c and then to a,d,b,c.
        CategoryPrefsHelper.moveCategory(app, live, "a", true);
        CategoryPrefsHelper.moveCategory(app, live, "d", false);
        CategoryPrefsHelper.moveCategory(app, live, "d", true);
        CategoryPrefsHelper.moveCategory(app, live, "d", true);
        // Hiding b keeps it in the stored order ids.
        CategoryPrefsHelper.setHidden(app, live, "b", true);
        assertEquals(Arrays.asList("a", "d", "b", "c"), CategoryPrefsHelper.getOrderIds(app, live));

        // Filtering drops the hidden b, sorts the rest by the stored order and leaves the null at
        // the end: a, d, c, null.
        CategoryPrefsHelper.applyLiveFilters(app, cats);

        List<String> ids = new ArrayList<>();
        for (CategoryModel c : cats) ids.add(c == null ? null : c.getCategoryId());
        assertEquals(Arrays.asList("a", "d", "c", null), ids);
        // The id is trimmed before lookup, so " b " finds b.
        assertTrue(CategoryPrefsHelper.isHidden(app, live, " b "));
    }

    @Test
    public void activationCodesKeepTwelveDigitsInGroupsOfFour() {
        // Non-digits are dropped and digits past twelve ignored: 123456789012345 keeps
        // 123456789012, grouped as 1234-5678-9012. Fewer digits give a partial last group, and
        // null gives an empty string.
        assertEquals("1234-5678-9012", ActivationCodeHelper.formatWithDashes("12a34-5678 9012345"));
        assertEquals("1234-5", ActivationCodeHelper.formatWithDashes("12345"));
        assertEquals("", ActivationCodeHelper.formatWithDashes(null));
    }
}
