// Stand-in for the server's schema of its CI table, XLD_CIS.
package com.xebialabs.deployit.sql.base.schema

import com.xebialabs.deployit.core.sql.{ ColumnName, TableName }

object CIS {
  val tableName = TableName("XLD_CIS")
  val ID = ColumnName("ID")
  val path = ColumnName("path")
}
