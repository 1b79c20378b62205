-- Button{name, text, x, y, width, height, onTap}: tap area with a centred label.
-- It becomes the global <name>, so Java's "<name>.tap()" runs onTap.
Button = class()

function Button:init(p)
	defaults(p, {width = 300, height = 90, color = "#FFFFFF", fontSize = 28, font = "MyriadPro-Regular"})
	addTapArea{name = p.name, x = p.x, y = p.y, width = p.width, height = p.height}
	addLabel{text = p.text, align = "centerXY", x = p.x + p.width / 2, y = p.y - p.height / 2,
		color = p.color, fontSize = p.fontSize, font = p.font}
	self.tap = p.onTap
	_G[p.name] = self
end
