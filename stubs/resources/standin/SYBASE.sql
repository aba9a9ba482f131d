-- Stand-in for a monitored Sybase ASE server (12.5 and 15.0.2): its master..mon* monitoring tables and the catalog
-- tables (sysprocesses, sysdatabases, sysobjects, syscomments ...) as H2 tables (MODE=MSSQLServer) with sample rows.
-- Each sample database (master, sales, hr ...) is one of H2's catalogs in name only: with IGNORE_CATALOGS the
-- Sybase form db..table (master..monProcess, [db_name]..syscomments) reads the one table of the current schema, so
-- sysobjects and syscomments hold the rows of every database (object ids are unique across them).

SET IGNORE_CATALOGS TRUE;

-- Databases.
CREATE TABLE sysdatabases (
    name VARCHAR(30) NOT NULL,
    dbid SMALLINT NOT NULL,
    suid INT NOT NULL,
    status SMALLINT NOT NULL,
    crdate TIMESTAMP
);
INSERT INTO sysdatabases VALUES
    ('master', 1, 1, 0, '2008-01-02 09:00:00'),
    ('tempdb', 2, 1, 12, '2008-06-30 07:55:00'),
    ('model', 3, 1, 0, '2008-01-02 09:00:00'),
    ('sales', 4, 1, 0, '2008-01-10 10:30:00'),
    ('hr', 5, 1, 0, '2008-01-10 10:35:00'),
    ('sybsystemprocs', 31513, 1, 0, '2008-01-02 09:05:00');

-- Objects of every database: the monitoring tables (master), the sample tables and procedures (sales, hr).
CREATE TABLE sysobjects (
    name VARCHAR(255) NOT NULL,
    id INT NOT NULL,
    uid INT NOT NULL,
    type CHAR(2) NOT NULL,
    sysstat SMALLINT NOT NULL,
    crdate TIMESTAMP
);
INSERT INTO sysobjects VALUES
    ('monState', 2003, 1, 'U', 0, '2008-01-02 09:10:00'),
    ('monProcess', 2011, 1, 'U', 0, '2008-01-02 09:10:00'),
    ('monProcessStatement', 2012, 1, 'U', 0, '2008-01-02 09:10:00'),
    ('monProcessSQLText', 2013, 1, 'U', 0, '2008-01-02 09:10:00'),
    ('monProcessWaits', 2014, 1, 'U', 0, '2008-01-02 09:10:00'),
    ('monProcessProcedures', 2015, 1, 'U', 0, '2008-01-02 09:10:00'),
    ('orders', 864003078, 1, 'U', 3, '2008-01-10 10:40:00'),
    ('customers', 896003192, 1, 'U', 3, '2008-01-10 10:40:00'),
    ('order_log', 928003306, 1, 'U', 3, '2008-01-10 10:40:00'),
    ('sp_order_report', 1040003705, 1, 'P', 4, '2008-02-01 14:00:00'),
    ('employees', 480001710, 1, 'U', 3, '2008-01-10 10:45:00'),
    ('salary_audit', 512001824, 1, 'U', 3, '2008-01-10 10:45:00'),
    ('sp_raise_salary', 576002052, 1, 'P', 4, '2008-02-01 14:10:00'),
    ('sp_clean_history', 608002166, 1, 'P', 4, '2008-02-01 14:20:00');

-- Text of the procedures: each in rows of 255 characters (colid 1, 2 ...), line breaks included; like Sybase's
-- varchar, a row keeps no trailing blanks (colid 1 of sp_order_report ends in a blank that is left out).
-- sp_order_report (sales): line 5 is an indented SELECT over lines 5 to 9, line 12 the last line (a DELETE).
-- sp_raise_salary (hr): line 5 is an indented UPDATE over lines 5 to 7.
-- sp_clean_history (hr): line 3, the last line, is an indented DELETE.
CREATE TABLE syscomments (
    id INT NOT NULL,
    number SMALLINT NOT NULL,
    colid SMALLINT NOT NULL,
    texttype SMALLINT NOT NULL,
    language SMALLINT NOT NULL,
    text VARCHAR(255),
    colid2 SMALLINT NOT NULL,
    status SMALLINT
);
INSERT INTO syscomments (id, number, colid, texttype, language, text, colid2, status) VALUES (1040003705, 1, 1, 0, 0, 'CREATE PROCEDURE sp_order_report
    @status CHAR(4)
AS
    UPDATE orders SET checked = 1 WHERE status = @status
    SELECT c.name, o.id, o.total
      FROM customers c, orders o
     WHERE c.id = o.customer_id
       AND o.status = @status
     ORDER BY', 0, 0);
INSERT INTO syscomments (id, number, colid, texttype, language, text, colid2, status) VALUES (1040003705, 1, 2, 0, 0, 'o.total DESC
    INSERT INTO order_log (status, logged) VALUES (@status, ''2008-06-30'')
    UPDATE customers SET last_report = ''2008-06-30'' WHERE region = ''EAST'' AND active = 1
    DELETE FROM order_log WHERE logged < ''2008-01-01'' AND status = @status', 0, 0);
INSERT INTO syscomments (id, number, colid, texttype, language, text, colid2, status) VALUES (576002052, 1, 1, 0, 0, 'CREATE PROCEDURE sp_raise_salary
    @dept INT,
    @pct NUMERIC(5,2)
AS
    UPDATE employees
       SET salary = salary * (100 + @pct) / 100
     WHERE dept_id = @dept AND active = 1
    INSERT INTO salary_audit (dept_id, pct, changed) VALUES (@dept, @pc', 0, 0);
INSERT INTO syscomments (id, number, colid, texttype, language, text, colid2, status) VALUES (576002052, 1, 2, 0, 0, 't, ''2008-06-30'')
    SELECT e.id, e.name, e.salary FROM employees e WHERE e.dept_id = @dept ORDER BY e.salary DESC', 0, 0);
INSERT INTO syscomments (id, number, colid, texttype, language, text, colid2, status) VALUES (608002166, 1, 1, 0, 0, 'CREATE PROCEDURE sp_clean_history
AS
    DELETE FROM salary_audit WHERE changed < ''2000-01-01''', 0, 0);

-- Processes.
CREATE TABLE sysprocesses (
    spid SMALLINT NOT NULL,
    kpid INT NOT NULL,
    enginenum INT,
    status CHAR(12),
    suid INT,
    hostname CHAR(10),
    program_name CHAR(16),
    hostprocess CHAR(8),
    cmd CHAR(16),
    cpu INT,
    physical_io INT,
    memusage INT,
    blocked SMALLINT,
    dbid SMALLINT,
    uid INT,
    id INT,
    stmtnum INT,
    linenum INT
);
INSERT INTO sysprocesses VALUES
    (15, 1310739, 0, 'running', 3, 'ws-anna', 'isql', '4711', 'SELECT', 420, 35, 12, 0, 4, 1, 0, 1, 1),
    (16, 1376276, 0, 'lock sleep', 3, 'ws-anna', 'OrderEntry', '4712', 'UPDATE', 12, 1, 8, 15, 4, 1, 0, 1, 1),
    (17, 1441813, 0, 'running', 4, 'app01', 'ReportSrv', '2210', 'SELECT', 980, 120, 20, 0, 4, 1, 1040003705, 2, 5),
    (18, 1507350, 1, 'runnable', 4, 'app01', 'ReportSrv', '2211', 'DELETE', 310, 44, 20, 0, 4, 1, 1040003705, 6, 12),
    (19, 1572887, 1, 'running', 5, 'hr-batch', 'PayrollJob', '812', 'UPDATE', 150, 60, 16, 0, 5, 1, 576002052, 1, 5),
    (20, 1638424, 0, 'sleeping', 5, 'hr-batch', 'Cleanup', '813', 'DELETE', 40, 300, 10, 0, 5, 1, 608002166, 1, 3),
    (21, 1703961, 1, 'running', 6, 'profiler', 'SQLProfiler', '9001', 'SELECT', 5, 0, 6, 0, 1, 1, 0, 1, 1),
    (22, 1769498, 0, 'sleeping', 3, 'ws-bert', 'isql', '5120', 'SELECT', 70, 3, 8, 0, 4, 1, 0, 1, 2);

-- Monitoring is on: monState has its one row.
CREATE TABLE monState (
    LockWaitThreshold INT,
    LockWaits INT,
    StartDate TIMESTAMP,
    DaysRunning INT,
    CountersCleared TIMESTAMP,
    CheckPoints INT,
    NumDeadlocks INT,
    DiagnosticDumps INT,
    Connections INT,
    MaxRecovery INT
);
INSERT INTO monState VALUES (5, 17, '2008-06-30 07:55:00', 0, '2008-06-30 07:55:00', 12, 0, 0, 8, 5);

-- Processes as the monitoring tables see them; WaitEventID is what each one waits for now (all different; 272 is
-- named from 15.0 on).
CREATE TABLE monProcess (
    SPID SMALLINT NOT NULL,
    KPID INT NOT NULL,
    FamilyID SMALLINT,
    BatchID INT,
    ContextID INT,
    LineNumber INT,
    SecondsConnected INT,
    BlockingSPID SMALLINT,
    DBID INT,
    EngineNumber SMALLINT,
    Priority INT,
    Login VARCHAR(30),
    Application VARCHAR(30),
    Command VARCHAR(30),
    NumChildren INT,
    SecondsWaiting INT,
    WaitEventID SMALLINT,
    DBName VARCHAR(30)
);
INSERT INTO monProcess VALUES
    (15, 1310739, NULL, 3, 0, 1, 3600, NULL, 4, 0, 5, 'anna', 'isql', 'SELECT', 0, 0, 250, 'sales'),
    (16, 1376276, NULL, 7, 0, 1, 1800, 15, 4, 0, 5, 'anna', 'OrderEntry', 'UPDATE', 0, 12, 150, 'sales'),
    (17, 1441813, NULL, 2, 1, 5, 900, NULL, 4, 0, 5, 'report', 'ReportSrv', 'SELECT', 0, 0, 29, 'sales'),
    (18, 1507350, NULL, 5, 1, 12, 880, NULL, 4, 1, 5, 'report', 'ReportSrv', 'DELETE', 0, 1, 215, 'sales'),
    (19, 1572887, NULL, 1, 1, 5, 300, NULL, 5, 1, 5, 'payroll', 'PayrollJob', 'UPDATE', 0, 0, 41, 'hr'),
    (20, 1638424, NULL, 1, 1, 3, 120, NULL, 5, 0, 5, 'payroll', 'Cleanup', 'DELETE', 0, 3, 272, 'hr'),
    (21, 1703961, NULL, 9, 0, 1, 60, NULL, 1, 1, 5, 'profiler', 'SQLProfiler', 'SELECT', 0, 0, 214, 'master'),
    (22, 1769498, NULL, 4, 0, 2, 2400, NULL, 4, 0, 5, 'bert', 'isql', 'SELECT', 0, 5, 124, 'sales');

-- The statement each process runs now. ProcedureID, ContextID and LineNumber: the procedure (0 outside one), its
-- nesting level and the line of its text; DBID is the database of the procedure.
-- 17 and 18 run sp_order_report (sales) at lines 5 and 12, 19 sp_raise_salary (hr) at line 5, 20 sp_clean_history
-- (hr) at line 3, which monProcessProcedures does not name.
CREATE TABLE monProcessStatement (
    SPID SMALLINT NOT NULL,
    KPID INT NOT NULL,
    DBID INT NOT NULL,
    ProcedureID INT NOT NULL,
    PlanID INT NOT NULL,
    BatchID INT NOT NULL,
    ContextID INT NOT NULL,
    LineNumber INT NOT NULL,
    CpuTime INT,
    WaitTime INT,
    MemUsageKB INT,
    PhysicalReads INT,
    LogicalReads INT,
    PagesModified INT,
    PacketsSent INT,
    PacketsReceived INT,
    NetworkPacketSize INT,
    PlansAltered INT,
    StartTime TIMESTAMP
);
INSERT INTO monProcessStatement VALUES
    (15, 1310739, 4, 0, 0, 3, 0, 1, 400, 1200, 64, 30, 5200, 0, 3, 1, 2048, 0, '2008-06-30 10:15:01'),
    (16, 1376276, 4, 0, 0, 7, 0, 1, 10, 12000, 16, 1, 12, 0, 0, 1, 2048, 0, '2008-06-30 10:15:02'),
    (17, 1441813, 4, 1040003705, 71, 2, 1, 5, 900, 300, 96, 110, 8800, 0, 12, 1, 2048, 0, '2008-06-30 10:14:40'),
    (18, 1507350, 4, 1040003705, 72, 5, 1, 12, 300, 900, 96, 40, 2100, 25, 0, 1, 2048, 0, '2008-06-30 10:14:58'),
    (19, 1572887, 5, 576002052, 80, 1, 1, 5, 140, 60, 80, 55, 1900, 140, 0, 1, 2048, 0, '2008-06-30 10:15:00'),
    (20, 1638424, 5, 608002166, 81, 1, 1, 3, 35, 2400, 32, 280, 900, 310, 0, 1, 2048, 0, '2008-06-30 10:14:30'),
    (21, 1703961, 1, 0, 0, 9, 0, 1, 5, 0, 24, 0, 40, 0, 0, 1, 2048, 0, '2008-06-30 10:15:03'),
    (22, 1769498, 4, 0, 0, 4, 0, 2, 60, 5000, 24, 3, 410, 0, 1, 1, 2048, 0, '2008-06-30 10:13:20');

-- Procedures on each process's stack, with their names (none for 20's sp_clean_history).
CREATE TABLE monProcessProcedures (
    SPID SMALLINT NOT NULL,
    KPID INT NOT NULL,
    DBID INT NOT NULL,
    OwnerUID INT,
    ObjectID INT NOT NULL,
    PlanID INT,
    MemUsageKB INT,
    CompileDate TIMESTAMP,
    ContextID INT NOT NULL,
    DBName VARCHAR(30),
    OwnerName VARCHAR(30),
    ObjectName VARCHAR(30),
    ObjectType VARCHAR(32)
);
INSERT INTO monProcessProcedures VALUES
    (17, 1441813, 4, 1, 1040003705, 71, 96, '2008-06-30 08:00:00', 1, 'sales', 'dbo', 'sp_order_report', 'stored procedure'),
    (18, 1507350, 4, 1, 1040003705, 72, 96, '2008-06-30 08:00:00', 1, 'sales', 'dbo', 'sp_order_report', 'stored procedure'),
    (19, 1572887, 5, 1, 576002052, 80, 80, '2008-06-30 09:00:00', 1, 'hr', 'dbo', 'sp_raise_salary', 'stored procedure');

-- The text of each process's batch, line by line (LineNumber 1, 2 ...), a long line in several pieces
-- (SequenceInLine 1, 2 ...). 15's SELECT spans three lines, the first in two pieces; 21 is the profiler's own first
-- query, marked; 22's text lacks its first line.
CREATE TABLE monProcessSQLText (
    SPID SMALLINT NOT NULL,
    KPID INT NOT NULL,
    ServerUserID INT,
    BatchID INT NOT NULL,
    LineNumber INT NOT NULL,
    SequenceInLine INT NOT NULL,
    SQLText VARCHAR(255)
);
INSERT INTO monProcessSQLText VALUES
    (15, 1310739, 3, 3, 1, 1, 'SELECT c.name, o.id, o.total FROM customers c, orders o '),
    (15, 1310739, 3, 3, 1, 2, 'WHERE c.id = o.customer_id '),
    (15, 1310739, 3, 3, 2, 1, 'AND o.status = ''OPEN'' AND o.total > 250 '),
    (15, 1310739, 3, 3, 3, 1, 'ORDER BY o.total DESC'),
    (16, 1376276, 3, 7, 1, 1, 'UPDATE orders SET status = ''SHIP'' WHERE id = 1001'),
    (17, 1441813, 4, 2, 1, 1, 'exec sp_order_report ''OPEN'''),
    (18, 1507350, 4, 5, 1, 1, 'exec sales..sp_order_report ''HOLD'''),
    (19, 1572887, 5, 1, 1, 1, 'exec hr..sp_raise_salary 10, 5.0'),
    (20, 1638424, 5, 1, 1, 1, 'exec hr..sp_clean_history'),
    (21, 1703961, 6, 9, 1, 1, 'SELECT SPID, KPID, BatchID, LineNumber, SQLText FROM master..monProcessSQLText --##IGNORE_THIS##'),
    (22, 1769498, 3, 4, 2, 1, 'AND total > 0');

-- Waits of each process since it started.
CREATE TABLE monProcessWaits (
    SPID SMALLINT NOT NULL,
    KPID INT NOT NULL,
    WaitEventID SMALLINT NOT NULL,
    Waits INT,
    WaitTime INT
);
INSERT INTO monProcessWaits VALUES
    (15, 1310739, 250, 40, 3100),
    (15, 1310739, 29, 30, 120),
    (16, 1376276, 150, 1, 12000),
    (17, 1441813, 29, 110, 300),
    (18, 1507350, 215, 12, 40),
    (19, 1572887, 41, 3, 20),
    (20, 1638424, 51, 60, 2400),
    (21, 1703961, 250, 2, 10),
    (22, 1769498, 124, 8, 5000);
