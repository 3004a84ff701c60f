/*
 * Keeps network bans in the dune_bans table, each method opening and closing its own connection.
 * All reads share the CURRENT query, whose first parameter is the time now. query binds that time,
 * then the player ids, and turns each row into a BanRecord with ISO-8601 times. add checks for a
 * current ban and inserts in one transaction, while remove stamps the current ban created at a
 * given millisecond. initialize creates the table the other calls use.
 */
package com.welvelio.ban;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Network bans in the shared MariaDB/MySQL table dune_bans, one connection per call. A lifted ban
 * keeps its row with who removed it and why; a ban is current while it is neither removed nor
 * expired. Times are epoch milliseconds.
 */
final class BanStore {
 /**
  * A ban is current when it is not removed and is either permanent (expires_at NULL) or ends after
  * now, so a ban ending at exactly now is already over. Callers append their own conditions, with
  * parameters after this one.
  */
 private static final String CURRENT="SELECT id,player,name,reason,created_at,expires_at FROM dune_bans WHERE removed_at IS NULL AND (expires_at IS NULL OR expires_at>?)";
 /**
  * Kept for connect; no connection is held between calls.
  */
 private final String url,user,password;
 /**
  * Nothing connects here; a URL that is not MariaDB or MySQL is refused at once.
  */
 BanStore(String jdbcUrl,String user,String password){if(jdbcUrl==null||!(jdbcUrl.startsWith("jdbc:mariadb:")||jdbcUrl.startsWith("jdbc:mysql:")))throw new IllegalArgumentException("MariaDB or MySQL JDBC URL required");this.url=jdbcUrl;this.user=user;this.password=password;}
 /**
  * A new connection per call, which each caller closes through try-with-resources.
  */
 private Connection connect()throws SQLException{return DriverManager.getConnection(url,user,password);}
 /**
  * IF NOT EXISTS lets this run on every start without harm. KEY(player) indexes the lookups by
  * player, and reason is 256 wide, the limit BanRules enforces.
  */
 void initialize()throws SQLException{try(Connection c=connect();Statement s=c.createStatement()){s.execute("CREATE TABLE IF NOT EXISTS dune_bans(id BIGINT AUTO_INCREMENT PRIMARY KEY,player CHAR(36) NOT NULL,name VARCHAR(40) NOT NULL,actor CHAR(36) NOT NULL,actor_name VARCHAR(40) NOT NULL,reason VARCHAR(256) NOT NULL,source VARCHAR(32) NOT NULL,created_at BIGINT NOT NULL,expires_at BIGINT,removed_at BIGINT,removed_by VARCHAR(80),removal_reason VARCHAR(256),KEY(player))");}}
 /**
  * One transaction: a player with a current ban is refused, as a second local ban is.
  */
 BanRecord add(UUID target,String name,UUID actor,String actorName,String reason,Duration duration,String source)throws SQLException{long now=System.currentTimeMillis();Long expires=duration==null?null:now+duration.toMillis();try(Connection c=connect()){c.setAutoCommit(false);try{try(PreparedStatement q=c.prepareStatement(CURRENT+" AND player=? FOR UPDATE")){q.setLong(1,now);q.setString(2,target.toString());try(ResultSet r=q.executeQuery()){if(r.next())throw new IllegalArgumentException("A network ban already exists. Refresh its record.");}}long id;try(PreparedStatement q=c.prepareStatement("INSERT INTO dune_bans(player,name,actor,actor_name,reason,source,created_at,expires_at) VALUES(?,?,?,?,?,?,?,?)",Statement.RETURN_GENERATED_KEYS)){q.setString(1,target.toString());q.setString(2,name);q.setString(3,actor.toString());q.setString(4,actorName);q.setString(5,reason);q.setString(6,source);q.setLong(7,now);q.setObject(8,expires,Types.BIGINT);q.executeUpdate();try(ResultSet keys=q.getGeneratedKeys()){if(!keys.next())throw new SQLException("Ban reference unavailable");id=keys.getLong(1);}}c.commit();return new BanRecord(id,target,name,reason,Instant.ofEpochMilli(now).toString(),expires==null?"forever":Instant.ofEpochMilli(expires).toString());}catch(SQLException|RuntimeException e){c.rollback();throw e;}}}
 /**
  * Every current ban, oldest first, with no player parameters.
  */
 List<BanRecord> active()throws SQLException{return query(CURRENT+" ORDER BY created_at",List.of());}
 /**
  * Lifts only the current ban created at exactly that millisecond.
  */
 boolean remove(UUID target,long created,String actor,String reason)throws SQLException{long now=System.currentTimeMillis();try(Connection c=connect();PreparedStatement q=c.prepareStatement("UPDATE dune_bans SET removed_at=?,removed_by=?,removal_reason=? WHERE player=? AND created_at=? AND removed_at IS NULL AND (expires_at IS NULL OR expires_at>?)")){q.setLong(1,now);q.setString(2,actor);q.setString(3,reason);q.setString(4,target.toString());q.setLong(5,created);q.setLong(6,now);return q.executeUpdate()>0;}}
 /**
  * The newest current ban of that player, or null when there is none.
  */
 BanRecord find(UUID player)throws SQLException{List<BanRecord> rows=query(CURRENT+" AND player=? ORDER BY created_at DESC LIMIT 1",List.of(player));return rows.isEmpty()?null:rows.get(0);}
 /**
  * One placeholder per player, bound from index 2 in the order of the copied list.
  */
 List<BanRecord> online(Set<UUID> players)throws SQLException{return query(CURRENT+" AND player IN ("+String.join(",",Collections.nCopies(players.size(),"?"))+")",List.copyOf(players));}
 /**
  * getLong gives 0 for a NULL expires_at, so wasNull decides when it reads "forever". For example,
  * a row with created_at 0 reads back as 1970-01-01T00:00:00Z.
  */
 private List<BanRecord> query(String sql,List<UUID> players)throws SQLException{try(Connection c=connect();PreparedStatement q=c.prepareStatement(sql)){q.setLong(1,System.currentTimeMillis());for(int i=0;i<players.size();i++)q.setString(i+2,players.get(i).toString());List<BanRecord> rows=new ArrayList<>();try(ResultSet r=q.executeQuery()){while(r.next()){long expires=r.getLong(6);String until=r.wasNull()?"forever":Instant.ofEpochMilli(expires).toString();rows.add(new BanRecord(r.getLong(1),UUID.fromString(r.getString(2)),r.getString(3),r.getString(4),Instant.ofEpochMilli(r.getLong(5)).toString(),until));}}return rows;}}
}
