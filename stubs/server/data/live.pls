[playlist]
NumberOfEntries=1
File1={{base}}/live.mp3
Title1=KZEN FM live
Length1=-1
Version=2
