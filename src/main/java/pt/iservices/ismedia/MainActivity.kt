package pt.iservices.ismedia
