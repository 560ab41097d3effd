// Stand-in for the maker's library class org.jfrog.converter.DbDetails.
package org.jfrog.converter;

import org.jfrog.storage.DbType;
import org.jfrog.storage.JdbcHelper;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

@Getter
@RequiredArgsConstructor
public class DbDetails {
    private final DbType dbType;
    private final JdbcHelper jdbcHelper;
}
