package de.soldetia.code.stammbaum.model;

import static de.soldetia.code.stammbaum.model.DatabaseType.Access;
import static de.soldetia.code.stammbaum.model.DatabaseType.MySQL;
import static de.soldetia.code.stammbaum.model.DatabaseType.Oracle;
import static de.soldetia.code.stammbaum.model.DatabaseType.PostgreSQL;
import static de.soldetia.code.stammbaum.model.DatabaseType.SQLite;
import static de.soldetia.code.stammbaum.model.DatabaseType.fromJdbcUrl;
import static org.junit.jupiter.api.Assertions.assertAll;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DatabaseTypeTest {

	@Test
	void detectsTypeFromJdbcUrl() {
		assertAll(
			() -> assertEquals(Access, fromJdbcUrl(null)),
			() -> assertEquals(Access, fromJdbcUrl("  ")),
			() -> assertEquals(SQLite, fromJdbcUrl("jdbc:sqlite:/data/baum.accdb")),
			() -> assertEquals(MySQL, fromJdbcUrl(" JDBC:MariaDB://host/baum")),
			() -> assertEquals(PostgreSQL, fromJdbcUrl("jdbc:pgsql://host/baum")),
			() -> assertEquals(Oracle, fromJdbcUrl("jdbc:oracle:thin:@//host:1521/XE")),
			() -> assertEquals(PostgreSQL, fromJdbcUrl("jdbc:hsqldb:mem:baum;sql.syntax_pgs=true")),
			() -> assertEquals(Access, fromJdbcUrl("jdbc:hsqldb:mem:baum")));
	}

	@Test
	void detectsFileTypeByHeaderThenByExtension(@TempDir Path dir) throws IOException {
		Path sqliteNamedAccdb = Files.write(dir.resolve("baum.accdb"),
			"SQLite format 3\u0000rest".getBytes(StandardCharsets.ISO_8859_1));
		Path otherHeader = Files.write(dir.resolve("anders.mdb"),
			"SQLite format 4\u0000rest".getBytes(StandardCharsets.ISO_8859_1));
		Path tooShort = Files.write(dir.resolve("kurz.mdb"), "SQLite".getBytes(StandardCharsets.ISO_8859_1));
		assertAll(
			() -> assertEquals(SQLite, fromJdbcUrl(sqliteNamedAccdb.toString())),
			() -> assertEquals(Access, fromJdbcUrl(otherHeader.toString())),
			() -> assertEquals(Access, fromJdbcUrl(tooShort.toString())),
			() -> assertEquals(SQLite, fromJdbcUrl(dir.resolve("neu.SQLite3").toString())),
			() -> assertEquals(Access, fromJdbcUrl(dir.resolve("neu.accdb").toString())));
	}

	@Test
	void buildsJdbcUrlsThatAreRecognisedAgain() {
		assertAll(
			() -> assertEquals("jdbc:sqlite:/data/baum.sqlite", SQLite.buildJdbcUrl(null, null, " /data/baum.sqlite ")),
			() -> assertEquals("jdbc:ucanaccess:///data/baum.accdb", Access.buildJdbcUrl("host", 1, "/data/baum.accdb")),
			() -> assertEquals("jdbc:mysql://localhost:3306/baum?useUnicode=true&characterEncoding=UTF-8&allowPublicKeyRetrieval=true",
				MySQL.buildJdbcUrl(" ", null, "baum")),
			() -> assertEquals("jdbc:postgresql://db.local:5432/baum", PostgreSQL.buildJdbcUrl(" db.local ", 0, "baum")),
			() -> assertEquals("jdbc:postgresql://db.local:6543/baum", PostgreSQL.buildJdbcUrl("db.local", 6543, "baum")),
			() -> assertEquals("jdbc:oracle:thin:@host:1521:ORCL", Oracle.buildJdbcUrl("host", null, ":ORCL")),
			() -> assertEquals("jdbc:oracle:thin:@//host:1521/XEPDB1", Oracle.buildJdbcUrl("host", null, "/XEPDB1")));
		for (DatabaseType type : DatabaseType.values()) {
			String db = type.isFileBased() ? "baum." + type.getFileExtension() : "baum";
			assertEquals(type, fromJdbcUrl(type.buildJdbcUrl("host", null, db)), type.name());
		}
	}
}
