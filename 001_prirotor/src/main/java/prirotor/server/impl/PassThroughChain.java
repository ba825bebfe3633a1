/*
 * FilterChain that forwards nothing; clearing pending only records that a router fell through to
 * it.
 */
package prirotor.server.impl;

import javax.servlet.FilterChain;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public final class PassThroughChain implements FilterChain {
    public boolean pending = true;

    @Override
    public final void doFilter(final ServletRequest servletRequest, final ServletResponse servletResponse) {
        pending = false;
    }
}
