-- class([base]): calling the returned class makes an instance and runs its init
function class(base)
	local c = {}
	c.__index = c
	setmetatable(c, {__index = base, __call = function(cls, ...)
		local o = setmetatable({}, cls)
		if o.init then o:init(...) end
		return o
	end})
	return c
end
