/*
 * Checks the basins that ItemRepository loads, on Robolectric's application context. loadAll is
 * expected to return the active basins in a fixed display order that is not sorted by id. loadById
 * is expected to map each basin's type code to the matching SourceType, to find inactive basins as
 * well, and to return null for an unknown id.
 */
package app.servers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import model.Station;

@RunWith(RobolectricTestRunner.class)
public class ItemRepositoryTest {

    /**
     * JUnit creates a new instance of the class for each test, so each test gets its own
     * repository.
     */
    private final ItemRepository repository = new ItemRepository(RuntimeEnvironment.getApplication());

    @Test
    public void loadAllGivesTheActiveSeededBasinsInDisplayOrder() {
        List<Integer> ids = new ArrayList<>();
        for (Object o : repository.loadAll()) {
            ids.add(((Station) o).getId());
        }
        // Basin 30 comes between 20 and 21, and 14, 22 and 29 are absent, so both the order and
        // the filter come from the stored data and not from the ids.
        assertEquals(List.of(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 15, 16, 17, 18, 19, 20, 30,
                21, 23, 24, 25, 26, 27, 28, 100), ids);
        Station first = (Station) repository.loadAll().get(0);
        assertEquals("Povodí Ohře", first.getName());
        assertEquals(Station.SourceType.POVODI_ASPX, first.getSourceType());
    }

    @Test
    public void loadByIdFindsEachSourceTypeAndNullForAnUnknownBasin() {
        // For a ČHMÚ basin getCode returns the url column, which here holds a region code such as
        // "BR" rather than an address.
        assertEquals("BR", repository.loadById(5).getCode());
        assertEquals(Station.SourceType.CHMU, repository.loadById(5).getType());
        assertEquals(Station.SourceType.POVODNOVY_SYSTEM, repository.loadById(12).getSourceType());
        assertEquals(Station.SourceType.DVT_MOVED, repository.loadById(13).getSourceType());
        // inactive basins are still found by id
        assertEquals(Station.SourceType.DVT, repository.loadById(14).getSourceType());
        assertEquals(Station.SourceType.HLADINY_CZ, repository.loadById(20).getSourceType());
        assertEquals(Station.SourceType.VOX, repository.loadById(30).getSourceType());
        assertEquals(Station.SourceType.POVODIA_SK, repository.loadById(21).getSourceType());
        assertEquals(Station.SourceType.SHMU, repository.loadById(25).getSourceType());
        assertEquals(Station.SourceType.OSTATNI, repository.loadById(100).getSourceType());
        // An id with no row gives null, not an OSTATNI station; OSTATNI only covers a row whose
        // type code matches no other constant.
        assertNull(repository.loadById(999));
    }
}
