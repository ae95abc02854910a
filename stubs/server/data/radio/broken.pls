<html><body>This station has moved.</body></html>
