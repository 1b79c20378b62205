-- Builds the page numbered by __page
if __page == 1 then
	addLabel{text = "Benvenuto", align = "centerXY", x = 320, y = 700, font = "Lintel", fontSize = 40, color = "#FFFFFF"}
	Button{name = "avanti", text = "Avanti", x = 170, y = 400, onTap = function()
		loadPage{page = 2, transition = "SlideInR"}
	end}
else
	addLabel{text = "Seconda pagina", align = "centerXY", x = 320, y = 700, font = "Lintel", fontSize = 32, color = "#FFFFFF"}
	Button{name = "indietro", text = "Indietro", x = 170, y = 400, onTap = back.tap}
end
