[playlist]
NumberOfEntries=2
File1=http://127.0.0.1:18080/radio/live/jazz
Title1=Stub Jazz (main)
Length1=-1
File2=http://127.0.0.1:18080/radio/live/jazz-backup
Title2=Stub Jazz (backup)
Length2=-1
Version=2
