RUNSCRIPT FROM 'src/main/resources/schema.sql';
INSERT INTO instances VALUES (4, 1, 'web-1', 3.5, 'AVAILABLE'), (5, 1, 'web-2', 3.1, 'AVAILABLE'), (6, 2, 'batch-1', 3.4, 'DOWN');
INSERT INTO transactions VALUES (10, 1, '/login', 'web'), (11, 1, '/cart', 'web'), (12, 1, 'nightly', 'background');
INSERT INTO exceptionmeta VALUES (1, 'java.lang.NullPointerException'), (2, 'java.io.IOException'), (3, 'java.sql.SQLException');
INSERT INTO exceptions VALUES (1000, 1, 4, 10, 1, 3), (2000, 1, 4, 11, 1, 2), (2000, 1, 5, 11, 2, 4), (3000, 1, 5, 12, 3, 1);
INSERT INTO txnmetrics VALUES (1000, 1, 4, 10, 100, 3), (2000, 1, 5, 11, 50, 6), (3000, 1, 5, 12, 50, 1);
INSERT INTO s247apmexceptions VALUES (1000, 1, 4, '/login', 'java.lang.NullPointerException', 'npe', 'at A.a', 0),
  (2000, 1, 5, '/cart', 'java.io.IOException', 'closed', 'at B.b', 0), (2500, 1, 5, '/cart', 'java.lang.NullPointerException', 'npe 2', 'at C.c', 0),
  (3000, 1, 4, '/login', 'HTTP 500', 'server error', 'at D.d', 1);
INSERT INTO threadprofiles VALUES (1000, 1, 4, 60, 'slow'), (2000, 1, 5, 120, 'cpu');
INSERT INTO threaddumps VALUES (1000, 4, 'b1', 'automation', 'target/dumps', NULL, 1), (2000, 5, 'b2', 'automation', 'target/dumps', NULL, 1),
  (3000, 4, 'b3', 'ondemand', 'target/dumps', NULL, 1);
