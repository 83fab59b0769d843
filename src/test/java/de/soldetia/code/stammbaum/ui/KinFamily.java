package de.soldetia.code.stammbaum.ui;

import static de.soldetia.code.stammbaum.ui.PersonsTestSupport.sql;

import de.soldetia.code.stammbaum.TestApp;

import java.io.File;
import java.nio.file.Path;

/**
 * A family of four generations for the relatives, tree, kinship and compare tests. Sven (10) is
 * the child of Peter (5) and Maria (8); Peter's parents are Georg (1) and Gerda (2), Maria's are
 * Otto (3) and Olga (4). Sabine (11) is Sven's sister, Hans (12) his half-brother (Peter and
 * Petra, 9), Claus (13) his cousin (Uwe, 6, Peter's brother, and Ute, 7). Sven is married to
 * Wiebke (14, parents Walter 15 and Wilma 16); their son is Kurt (17). Sabine and Stefan (19) are
 * the parents of Nina (18). Duplicates: Sven (20, no parents), Georg (21), Gerda (22) and their
 * son Peter (23, born in Köln, with a note); 21 and 22 are married.
 */
final class KinFamily {

	private KinFamily() {
	}

	static File create(Path dir) throws Exception {
		// A fresh SQLite file per call, so each test that builds this family starts from the same
		// rows.
		File db = TestApp.newSqlite(dir, "verwandte.sqlite");
		// A father_id or mother_id of 0 means no parent, as with Sven (20). Rows 20 to 23 repeat
		// the names and birth dates of 10, 1, 2 and 5. Peter (23) differs only by birth place and
		// note, so the compare tests have both exact and near duplicates to find.
		sql(db, "INSERT INTO person (id,last_name,first_name,father_id,mother_id,notes,sex,birth_date,death_date,"
				+ "birth_place,death_place,birth_name) VALUES "
				+ "(1,'Müller','Georg',0,0,'','M','1920-03-12','','','',''),"
				+ "(2,'Müller','Gerda',0,0,'','F','1922-05-05','','','',''),"
				+ "(3,'Weber','Otto',0,0,'','M','1925-01-01','','','',''),"
				+ "(4,'Weber','Olga',0,0,'','F','1927-02-02','','','',''),"
				+ "(5,'Müller','Peter',1,2,'','M','1950-03-03','','','',''),"
				+ "(6,'Müller','Uwe',1,2,'','M','1953-04-04','','','',''),"
				+ "(7,'Müller','Ute',0,0,'','F','1955-05-05','','','',''),"
				+ "(8,'Müller','Maria',3,4,'','F','1952-06-06','','','','Weber'),"
				+ "(9,'Lang','Petra',0,0,'','F','1958-07-07','','','',''),"
				+ "(10,'Müller','Sven',5,8,'','M','1980-08-08','','','',''),"
				+ "(11,'Schmidt','Sabine',5,8,'','F','1982-09-09','','','','Müller'),"
				+ "(12,'Lang','Hans',5,9,'','M','1990-10-10','','','',''),"
				+ "(13,'Müller','Claus',6,7,'','M','1985-11-11','','','',''),"
				+ "(14,'Müller','Wiebke',15,16,'','F','1981-12-12','','','','Krause'),"
				+ "(15,'Krause','Walter',0,0,'','M','1950-01-01','','','',''),"
				+ "(16,'Krause','Wilma',0,0,'','F','1952-02-02','','','',''),"
				+ "(17,'Müller','Kurt',10,14,'','M','2010-03-03','','','',''),"
				+ "(18,'Schmidt','Nina',19,11,'','F','2012-04-04','','','',''),"
				+ "(19,'Schmidt','Stefan',0,0,'','M','1980-05-05','','','',''),"
				+ "(20,'Müller','Sven',0,0,'','M','1980-08-08','','','',''),"
				+ "(21,'Müller','Georg',0,0,'','M','1920-03-12','','','',''),"
				+ "(22,'Müller','Gerda',0,0,'','F','1922-05-05','','','',''),"
				+ "(23,'Müller','Peter',21,22,'Kirchenbuch','M','1950-03-03','','Köln','','')");
		// Category 1 links the couples. Peter (5) has two partners, Maria and Petra, which makes
		// Hans a half-brother. The pair 21–22 makes the duplicate parents a couple as well.
		sql(db, "INSERT INTO relation (id,category_id,person1_id,person2_id) VALUES "
				+ "(1,1,1,2),(2,1,3,4),(3,1,5,8),(4,1,5,9),(5,1,6,7),(6,1,15,16),(7,1,10,14),(8,1,19,11),(9,1,21,22)");
		return db;
	}
}
