/*
 * Checks the paging interceptor registered in mybatis-config.xml against eight rows n1 to n8,
 * which the fresh table numbers with ids 1 to 8. A Pagination passed as the RowBounds of a query
 * gets LIMIT added to the SQL and a COUNT query run to fill its totals. page runs selectAll and
 * captures System.err, where the executed SQL is printed, into sqlLog for the assertions.
 */
package com.github.melrevia.mybatis.plugin.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.github.melrevia.mybatis.plugin.PluginDatabase;
import com.github.melrevia.mybatis.plugin.UserOrder;
import com.github.melrevia.mybatis.plugin.UserOrderMapper;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.session.RowBounds;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

public class PagingInterceptorTest {

    private static SqlSessionFactory sqlSessionFactory;

    private String sqlLog;

    @BeforeClass
    public static void insertEightRows() throws Exception {
        PluginDatabase.reset();
        sqlSessionFactory = PluginDatabase.sqlSessionFactory();
        try (SqlSession session = sqlSessionFactory.openSession(true)) {
            for (int i = 1; i <= 8; i++) {
                session.getMapper(UserOrderMapper.class).save(new UserOrder("n" + i, i, null));
            }
        }
    }

    /**
     * The names of the rows of the page; what the interceptor logged goes to sqlLog.
     */
    private List<String> page(RowBounds rowBounds) {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Swapped before the session opens and restored in finally, so sqlLog is set even when the
        // query throws.
        System.setErr(new PrintStream(log, true));
        try (SqlSession session = sqlSessionFactory.openSession(true)) {
            return session.getMapper(UserOrderMapper.class).selectAll(rowBounds).stream().map(UserOrder::getName)
                    .collect(Collectors.toList());
        } finally {
            System.setErr(err);
            sqlLog = log.toString();
        }
    }

    @Test
    public void limitsTheSqlAndCountsTheRows() {
        Pagination pagination = new Pagination(2, 3);
        // Page 2 of 3 rows skips (2 - 1) * 3 = 3 rows, giving LIMIT 3,3 and ids 4 to 6; 8 rows
        // make ceil(8 / 3) = 3 pages.
        assertEquals(Arrays.asList("n4", "n5", "n6"), page(pagination));
        assertTrue(sqlLog, sqlLog.contains("SELECT * FROM user_order ORDER BY id LIMIT 3,3"));
        assertTrue(sqlLog, sqlLog.contains("SELECT COUNT(*) FROM user_order ORDER BY id"));
        assertEquals(8, pagination.getTotalLine());
        assertEquals(3, pagination.getTotalPage());

        // A null page and size fall back to page 1 of 10 rows, and all 8 rows fit on it.
        Pagination defaults = new Pagination(null, null);
        assertEquals(8, page(defaults).size());
        assertEquals(1, defaults.getCurPage());
        assertEquals(10, defaults.getLinePerPage());
        assertEquals(1, defaults.getTotalPage());
    }

    @Test
    public void countsAQueryWithASubqueryAndAForeach() {
        Pagination pagination = new Pagination(2, 2);
        try (SqlSession session = sqlSessionFactory.openSession(true)) {
            List<UserOrder> page = session.getMapper(UserOrderMapper.class).selectByIds(Arrays.asList(2L, 3L, 5L, 7L), pagination);
            assertEquals(Arrays.asList("n5", "n7"), page.stream().map(UserOrder::getName).collect(Collectors.toList()));
            // n7 has id 7, so six rows have smaller ids: the subquery counted over the whole
            // table, not the page, and the four ids give 2 pages of 2.
            assertEquals(Integer.valueOf(6), page.get(1).getQuantity());
        }
        assertEquals(4, pagination.getTotalLine());
        assertEquals(2, pagination.getTotalPage());
    }

    @Test
    public void thresholdAndOtherRowBoundsPassThrough() {
        Pagination pagination = new Pagination(2, 3);
        // With threshold set, no LIMIT and no count are issued, so the total stays 0, yet the page
        // is still n4 to n6, cut from the full result.
        pagination.setThreshold(true);
        assertEquals(Arrays.asList("n4", "n5", "n6"), page(pagination));
        assertFalse(sqlLog, sqlLog.contains("LIMIT"));
        assertEquals(0, pagination.getTotalLine());

        // A plain RowBounds skips 1 and takes 2, leaving the SQL alone.
        assertEquals(Arrays.asList("n2", "n3"), page(new RowBounds(1, 2)));
        assertFalse(sqlLog, sqlLog.contains("LIMIT"));
    }

    @Test
    public void refusesAPageOverMaxLimit() {
        try {
            page(new Pagination(1, 11));
            fail();
        } catch (PersistenceException e) {
            Throwable cause = ExceptionUtils.getRootCause(e);
            assertTrue(cause instanceof IllegalArgumentException);
            assertTrue(cause.getMessage().endsWith("10"));
        }
    }
}
