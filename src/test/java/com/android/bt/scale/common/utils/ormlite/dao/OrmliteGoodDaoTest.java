/*
 * Checks the goods DAO against the database that openTable registers before each test. Goods go in
 * through the same list insert the sync uses; the picker, delete and scale-sync queries are then
 * read back. Each test builds its own rows with add and compares the names that names joins, so a
 * change in a query's order shows up as a changed string. The tests depend on call order: a good
 * must be stored before it is updated, marked deleted or looked up.
 */
package com.android.bt.scale.common.utils.ormlite.dao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.android.bt.scale.AppTest;
import com.android.bt.scale.common.utils.ormlite.OrmliteDatabaseHandler;
import com.android.bt.scale.common.utils.ormlite.beans.OrmliteGood;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The goods table's queries that the goods list, the cashier's good picker and the scale sync rest on. */
public class OrmliteGoodDaoTest extends AppTest {
    private OrmliteGoodDao dao;

    @Before
    public void openTable() throws Exception {
        // The 10001 here is the same value add passes as the last constructor argument of each
        // good. The DAO is built only after registering, and every test depends on that order.
        OrmliteDatabaseHandler.ormliteRegister(RuntimeEnvironment.getApplication(), 10001);
        dao = new OrmliteGoodDao();
    }

    /** A good as the goods sync writes it (isNew 1). */
    private OrmliteGood add(int number, String name, int unit, int lastTime) {
        // The code is 100 plus the number, and the image is named after the number, so add(3, ...)
        // gives code "103" and "def_3.jpg". The price is 1000 for every good made here.
        OrmliteGood good = new OrmliteGood(String.valueOf(100 + number), name, number, 1000, unit, "def_" + number + ".jpg",
                1, 1, 0, 0, 0, 1, lastTime, 10001, 0);
        // Inserted as a one-element list through goodAddList, asserting that the insert reports
        // success.
        assertTrue(dao.goodAddList(new ArrayList<>(Arrays.asList(good))));
        return good;
    }

    /**
     * Names in list order, separated by spaces; trimming drops the trailing space, so two goods
     * give "苹果 西瓜".
     */
    private static String names(List<OrmliteGood> goods) {
        StringBuilder names = new StringBuilder();
        for (OrmliteGood good : goods) {
            names.append(good.getGoodName()).append(' ');
        }
        return names.toString().trim();
    }

    @Test
    public void pickerListsAndChoiceCountsLeaveDeletedGoodsOut() throws Exception {
        OrmliteGood melon = add(3, "西瓜", 1, 1000);
        OrmliteGood bread = add(2, "面包", 5, 1000);
        OrmliteGood apple = add(1, "苹果", 2, 1000);
        OrmliteGood pear = add(4, "梨", 1, 1000);
        // the cashier counts every pick of a good
        for (int i = 0; i < 3; i++) {
            bread.setChoose(bread.getChoose() + 1);
            dao.goodUpdate(bread);
        }
        apple.setChoose(1);
        dao.goodUpdate(apple);
        pear.setChoose(9);
        dao.goodUpdate(pear);
        // Pear is marked deleted only after its choice count reaches 9, the highest. The picker
        // queries below therefore show that deleted rows stay out even when they lead on picks.
        assertTrue(dao.updateGoodsDeleteStaut(Arrays.asList(pear)));

        // Weight goods here are units 1 and 2, piece goods unit 5. Both lists come in number
        // order, so apple (1) comes before melon (3).
        assertEquals("苹果 西瓜", names(dao.queryWeightShowGood()));
        assertEquals("面包", names(dao.queryNumberShowGood()));
        // Bread, picked 3 times, comes before apple, picked once; melon, never picked, is left
        // out.
        assertEquals("面包 苹果", names(dao.queryChooseTimes()));
        assertEquals("苹果 面包 西瓜", names(dao.queryAllGoods()));
        assertEquals(3, dao.queryShowGoodsCount());

        // a sync that changes a good keeps its choice count
        apple.setGoodPrices(1200);
        assertTrue(dao.goodUpdateList(Arrays.asList(apple)));
        // Read back from the table by number rather than from the apple object, so the count and
        // price are the stored ones.
        assertEquals(1, dao.queryOnNumberGood(1).getChoose());
        assertEquals(1200, dao.queryOnNumberGood(1).getGoodPrices());
        assertEquals(0, melon.getChoose());
    }

    @Test
    public void deletedGoodsWaitForTheScales() throws Exception {
        OrmliteGood apple = add(1, "苹果", 1, 1000);
        add(2, "It's 梨", 1, 1000);
        assertTrue(dao.updateGoodsDeleteStaut(Arrays.asList(apple)));
        assertEquals("苹果", names(dao.queryDeleteGoods()));
        // the number is free again: a new good takes it and wins over the deleted one
        add(1, "香蕉", 1, 1500);
        assertEquals("香蕉", dao.queryOnNumberGood(1).getGoodName());
        // Image lookup by name still finds a good marked deleted. The apostrophe in the second
        // name checks that the name is matched as written.
        assertEquals("def_1.jpg", dao.queryGoodImgOnName("苹果"));
        assertEquals("def_2.jpg", dao.queryGoodImgOnName("It's 梨"));
        assertNull(dao.queryGoodImgOnName("葡萄"));
        assertNull(dao.queryOnNumberGood(9));

        // once the scales are told, the deleted rows go
        dao.goodDeleteList(dao.queryDeleteGoods());
        assertEquals(0, dao.queryDeleteGoods().size());
        // Order is by number: 香蕉 now holds number 1 and the pear number 2.
        assertEquals("香蕉 It's 梨", names(dao.queryAllGoods()));
    }

    @Test
    public void goodsChangedSinceAScaleSyncNeedSending() throws Exception {
        assertEquals(0, dao.getLastUpdateTime());
        add(1, "苹果", 1, 1000);
        add(2, "香蕉", 1, 2000);
        OrmliteGood melon = add(3, "西瓜", 1, 3000);
        dao.updateGoodsDeleteStaut(Arrays.asList(melon));
        // the newest change counts deleted goods too: the scales must hear of them
        assertEquals(3000, dao.getLastUpdateTime());

        // Only goods changed strictly after 1000 and not deleted come back. The apple at 1000 is
        // left out by the bound, and the melon at 3000 by its delete mark.
        List<OrmliteGood> changed = dao.queryMoreTimeGoods(1000);
        assertEquals("香蕉", names(changed));
        // Every good added here carries isNew 1, so clearing that column must leave no good
        // waiting for the scales.
        dao.cleanAllisNewColumn();
        assertEquals(0, dao.queryNeedSyncToScaleGoods().size());
        // The need-sync flag is set, then cleared, for just the goods in the list: 1 marks them
        // and 0 clears them.
        dao.updateGoodsIsNeedSync(changed, 1);
        assertEquals("香蕉", names(dao.queryNeedSyncToScaleGoods()));
        dao.updateGoodsIsNeedSync(changed, 0);
        assertEquals(0, dao.queryNeedSyncToScaleGoods().size());
    }
}
