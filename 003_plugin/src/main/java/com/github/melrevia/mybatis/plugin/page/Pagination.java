/*
 * Carries page-based paging input (current page and lines per page) as a MyBatis RowBounds, plus
 * the totals that PagingInterceptor writes back after counting. The public constructor turns the
 * 1-based page number into the RowBounds offset and limit. The threshold flag tells the
 * interceptor to leave the query alone.
 */
package com.github.melrevia.mybatis.plugin.page;

import com.github.melrevia.util.PrimitiveUtils;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.ibatis.session.RowBounds;

public class Pagination extends RowBounds implements Serializable {

    private static final long serialVersionUID = 3153365277993016291L;

    private static final int DEFAULT_CUR_PAGE = 1;
    private static final int DEFAULT_LINE_PER_PAGE = 10;

    private int curPage;
    private int linePerPage;
    private int totalPage;
    private int totalLine;
    /**
     * When true, PagingInterceptor does not rewrite the SQL and runs no count query, so the totals
     * stay 0.
     */
    private boolean threshold;

    /**
     * Each argument is passed to PrimitiveUtils.getValue with its default (page 1, 10 lines), and
     * threshold starts false.
     */
    public Pagination(Integer curPage, Integer linePerPage) {
        this(PrimitiveUtils.getValue(curPage, DEFAULT_CUR_PAGE),
                PrimitiveUtils.getValue(linePerPage, DEFAULT_LINE_PER_PAGE),
                false);
    }

    private Pagination(int curPage, int linePerPage, boolean threshold) {
        // Offset is (curPage - 1) * linePerPage. For example, page 3 with 10 lines gives offset 20
        // and limit 10, and page 1 gives offset 0.
        super((curPage - 1) * linePerPage, linePerPage);
        this.curPage = curPage;
        this.linePerPage = linePerPage;
        this.threshold = threshold;
    }

    public boolean isThreshold() {
        return threshold;
    }

    public void setThreshold(boolean threshold) {
        this.threshold = threshold;
    }

    public int getCurPage() {
        return curPage;
    }

    /**
     * Changing curPage or linePerPage after construction does not change the offset and limit
     * already passed to RowBounds, which are what the interceptor uses.
     */
    public void setCurPage(int curPage) {
        this.curPage = curPage;
    }

    public int getLinePerPage() {
        return linePerPage;
    }

    public void setLinePerPage(int linePerPage) {
        this.linePerPage = linePerPage;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public void setTotalPage(int totalPage) {
        this.totalPage = totalPage;
    }

    public int getTotalLine() {
        return totalLine;
    }

    public void setTotalLine(int totalLine) {
        this.totalLine = totalLine;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.JSON_STYLE);
    }

}
