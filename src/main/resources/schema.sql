create table T_CYDETOR_POLICIES (
	policyCode varchar(2) not null primary key,
	allowed varchar(2) not null,
	loadTime timestamp
);

create table T_CYDETOR_MATTERS (
	policyCode varchar(2) not null,
	allowed varchar(2) not null,
	metaCode varchar(2) not null,
	itemcode varchar(2) not null,
	data varchar(255) not null
);
