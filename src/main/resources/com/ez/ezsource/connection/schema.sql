-- Schema of a project's SQL repository (HSQLDB 2.7). Run on an empty database by
-- com.ez.mainframe.projects.info.MFConnectionService.
-- Statements are separated by a line holding only "/" (procedure bodies contain ";").
-- Lines starting with "--" are comments.

-- CICS regions: region -> lists -> groups -> entities (programs, transactions, files, maps).
-- EntityTypeID: 0 file, 1 program, 2 transaction, 3 BMS map.
CREATE TABLE MFCICSInfo (CICSID INTEGER PRIMARY KEY, CICSName VARCHAR(64))
/
CREATE TABLE MFCICSList (ListID INTEGER PRIMARY KEY, CICSID INTEGER, ListName VARCHAR(64))
/
CREATE TABLE MFCICSListVsGroup (ListID INTEGER, GroupID INTEGER)
/
CREATE TABLE MFCICSGroup (GroupID INTEGER PRIMARY KEY, GroupName VARCHAR(64))
/
CREATE TABLE MFCICSGroupVsEntity (GroupID INTEGER, EntityID INTEGER, EntityTypeID INTEGER)
/
CREATE TABLE MFCICSGroupVsEntityLinks (EntityID INTEGER PRIMARY KEY, ProgID INTEGER, TransID INTEGER,
	FileID INTEGER, MapID INTEGER)
/
CREATE TABLE MFCICSProgram (ProgID INTEGER PRIMARY KEY, ProgName VARCHAR(64))
/
CREATE TABLE MFCICSTransaction (TransID INTEGER PRIMARY KEY, TransCode VARCHAR(64))
/
CREATE TABLE MFCICSFile (FileID INTEGER PRIMARY KEY, DDName VARCHAR(64))
/
CREATE TABLE MFCICSMap (MapID INTEGER PRIMARY KEY, MapName VARCHAR(64))
/

-- Source files of the project. SourceTypeID: 1 COBOL, 2 PL1, 6 BMS file, 13 COBOL include, 22 JCL job,
-- 25 JCL proc, 65 MFS file, 67 PL1 include, 204 JCL include, 205 JCL control card, ...
CREATE TABLE Sources (SourceID INTEGER PRIMARY KEY, SourceTypeID INTEGER, SourceName VARCHAR(256),
	SourcePath VARCHAR(1024))
/
-- The sources of a program (graph database sid): its own source and the includes it uses.
CREATE TABLE ProgramSources (ProgramID INTEGER, SourceID INTEGER)
/
-- The sources of a JCL job (graph database sid): the job, its procedures, includes and control cards.
CREATE TABLE JobSources (JobID INTEGER, SourceID INTEGER)
/
-- The source of a screen map, by map set name or screen name.
CREATE TABLE ScreenMapSources (MapName VARCHAR(64), SourceID INTEGER)
/

-- Export to CSV: each procedure takes a comma-separated list of ids (or names) and returns
-- source type id, source name, source path.
CREATE PROCEDURE EZViewer_CallGraph_ExportToCSV_Programs(IN ids VARCHAR(32000))
	READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
	DECLARE result CURSOR WITH RETURN FOR
		SELECT DISTINCT s.SourceTypeID, s.SourceName, s.SourcePath FROM Sources s
		INNER JOIN ProgramSources p ON p.SourceID = s.SourceID
		WHERE POSITION(',' || CAST(p.ProgramID AS VARCHAR(16)) || ',' IN ',' || REPLACE(ids, ' ', '') || ',') > 0
		ORDER BY s.SourceName;
	OPEN result;
END
/
CREATE PROCEDURE EZViewer_CallGraph_ExportToCSV_Jobs(IN ids VARCHAR(32000))
	READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
	DECLARE result CURSOR WITH RETURN FOR
		SELECT DISTINCT s.SourceTypeID, s.SourceName, s.SourcePath FROM Sources s
		INNER JOIN JobSources j ON j.SourceID = s.SourceID
		WHERE POSITION(',' || CAST(j.JobID AS VARCHAR(16)) || ',' IN ',' || REPLACE(ids, ' ', '') || ',') > 0
		ORDER BY s.SourceName;
	OPEN result;
END
/
CREATE PROCEDURE EZViewer_CallGraph_ExportToCSV_ScreenMaps(IN names VARCHAR(32000))
	READS SQL DATA DYNAMIC RESULT SETS 1
BEGIN ATOMIC
	DECLARE result CURSOR WITH RETURN FOR
		SELECT DISTINCT s.SourceTypeID, s.SourceName, s.SourcePath FROM Sources s
		INNER JOIN ScreenMapSources m ON m.SourceID = s.SourceID
		WHERE POSITION(',' || m.MapName || ',' IN ',' || REPLACE(names, ' ', '') || ',') > 0
		ORDER BY s.SourceName;
	OPEN result;
END
/
