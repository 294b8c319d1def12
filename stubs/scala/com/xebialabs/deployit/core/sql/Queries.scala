// Stand-in for the server's SQL naming and query helpers: table and column names, the schema bean's
// type and the sqlb interpolator.
package com.xebialabs.deployit.core.sql

case class TableName(name: String) {
  override def toString: String = name
}

case class ColumnName(name: String) {
  override def toString: String = name
}

/** The type of the server's mainSchema bean; no member of it is called. */
class SchemaInfo

trait Queries {

  /** sqlb"..." puts the table and column names into the text and strips the | margins. */
  implicit class SqlBuilder(context: StringContext) {
    def sqlb(args: Any*): String = context.s(args: _*).stripMargin
  }
}
