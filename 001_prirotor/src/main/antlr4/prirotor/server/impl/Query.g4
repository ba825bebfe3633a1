/*
 * The geo-analytics query language. A request names one operation with its parameters, takes
 * optionally a column selection of the result, and defines the datasets the parameters name:
 *
 *   SELECT [Points_ID], Distance AS Dist FROM Closest(dataset1='Points', distance=1000)
 *   SELECT id, Point FROM Points INLINE(geometryType='POINT') {id	Point
 *   1	[13.1,55.6]}
 *   Areas GEOFILE(url='file:/data/areas.geojson')
 *
 * RequestListener (through QueryListenerBase) turns the tree into an OperationRequest. It reads
 * the tokens INLINE_DATA, VALUE, STRING and IDENTIFIER through the QueryParser constants.
 */
grammar Query;

query
    : statement createDataset* EOF
    ;

// The top-level statement selects result columns from the operation; nested inside a table it
// selects columns of that table.
statement
    : ( K_SELECT selection K_FROM )? ( datasetHeader | table )
    ;

// '*' selects all columns; only a column list is a selection the listener records.
selection
    : '*'
    | select
    ;

select
    : column ( ',' column )*
    ;

column
    : IDENTIFIER+ ( K_AS IDENTIFIER+ )?
    ;

// The operation call: name and parameters.
datasetHeader
    : IDENTIFIER optionList
    ;

table
    : IDENTIFIER
    | '(' statement ')' IDENTIFIER
    ;

optionList
    : '(' option ( ',' option )* ')'
    ;

option
    : IDENTIFIER '=' value
    ;

value
    : STRING
    | VALUE
    ;

// A dataset definition: its name, its type with parameters, or inline data; a selection before
// it picks the dataset's columns.
createDataset
    : ( K_SELECT selection K_FROM )? IDENTIFIER ( datasetType optionList | K_INLINE optionList? inlineData )
    ;

datasetType
    : K_CSV
    | K_GEOFILE
    | K_LOCATIONSERVICE
    | K_DATABASE
    ;

inlineData
    : INLINE_DATA
    ;

// The punctuation comes first, ')' before ',', so that an error report expects {')', ','}.
RPAREN            : ')' ;
COMMA             : ',' ;
LPAREN            : '(' ;
EQUALS            : '=' ;
STAR              : '*' ;

K_SELECT          : S E L E C T ;
K_FROM            : F R O M ;
K_AS              : A S ;
K_CSV             : C S V ;
K_GEOFILE         : G E O F I L E ;
K_INLINE          : I N L I N E ;
K_LOCATIONSERVICE : L O C A T I O N S E R V I C E ;
K_DATABASE        : D A T A B A S E ;
K_PRELOAD         : P R E L O A D ;

// Inline rows between braces, passed on as they stand (the listener strips the braces).
INLINE_DATA : '{' ~'}'* '}' ;

// A number.
VALUE       : [-+]? ( [0-9]+ ( '.' [0-9]* )? | '.' [0-9]+ ) ( [eE] [-+]? [0-9]+ )? ;

// A quoted text; a quote inside is written twice.
STRING      : '\'' ( ~'\'' | '\'\'' )* '\'' ;

WS          : [ \t\r\n]+ -> skip ;

// A name, or any text in square brackets (which may hold spaces and reserved words).
IDENTIFIER  : [\p{L}_] [\p{L}\p{N}_.$#@]*
            | '[' ~[\]\r\n]* ']'
            ;

fragment A : [aA] ; fragment B : [bB] ; fragment C : [cC] ; fragment D : [dD] ;
fragment E : [eE] ; fragment F : [fF] ; fragment G : [gG] ; fragment I : [iI] ;
fragment L : [lL] ; fragment M : [mM] ; fragment N : [nN] ; fragment O : [oO] ;
fragment P : [pP] ; fragment R : [rR] ; fragment S : [sS] ; fragment T : [tT] ;
fragment V : [vV] ;
