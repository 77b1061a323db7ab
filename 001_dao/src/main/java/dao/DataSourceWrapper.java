package dao;

import javax.sql.DataSource;

/**
 * Hands the DAOs their DataSource: the one set here, or else the shared pool of DataSourceFactory,
 * which is built on first use.
 */
public class DataSourceWrapper {

    private DataSource dataSource;

    public DataSource getDataSource() {
        return dataSource != null ? dataSource : new DataSourceFactory().getDataSource();
    }

    public void setDataSource(DataSource dataSource) {
        this.dataSource = dataSource;
    }
}
